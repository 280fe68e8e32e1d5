/*
 * Single-method callback that receives a Chat together with three boolean flags.
 */
package unnamed;

public interface ItemCallback {

    void onItemAction( Chat item, boolean previewChanged, boolean chatReplaced, boolean chatRemoved );
}
