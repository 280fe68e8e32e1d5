package unnamed;

/**
 * Reads a server reply (the body text) into the result that ChatCallback.onResult gets.
 */
public interface RequestCallback {
    /**
     * May throw when the reply can't be read; the raw body text comes in unparsed.
     */
    Object onResponse(String reply) throws Exception;
}
