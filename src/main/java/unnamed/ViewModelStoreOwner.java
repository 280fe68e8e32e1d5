package unnamed;

/**
 * Gives access to a ViewModelStore.
 */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
