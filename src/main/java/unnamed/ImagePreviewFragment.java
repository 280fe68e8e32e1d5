/*
 * Shows a chat picture full screen in a plain ImageView, loaded by the application's image loader.
 * newInstance stores the path, chat type and title in the arguments. It keeps the message only in
 * a field, which is what turns on the save menu. Saving hands that message and the chat type to
 * DownloadFileKt.download.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.utils.DownloadFileKt;

/**
 * A chat picture on the whole screen; path is "msgfile://name" for a server file or a local path.
 * The menu saves the message's file.
 */
public class ImagePreviewFragment extends BaseFragment2 {

    /**
     * Set only by newInstance. When it is null, there is no options menu and the save item does
     * nothing.
     */
    public Message message;

    public static ImagePreviewFragment newInstance(String path, Message message, String corrType, CharSequence title) {
        ImagePreviewFragment f = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("corrType", corrType);
        args.putCharSequence("title", title);
        f.setArguments(args);
        f.message = message;
        return f;
    }

    @Override
    public CharSequence getTitle() {
        return requireArguments().getCharSequence("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Being clickable, the preview consumes taps instead of letting them reach the views
        // beneath it.
        view.setClickable(true);
        String path = requireArguments().getString("path", "");
        String uri = path.startsWith("msgfile://") ? path : ImageDownloader.Scheme.FILE.wrap(path);
        ((_Application) inflater.getContext().getApplicationContext()).getImageLoader().displayImage(uri, view);
        // The menu, and with it the save item, appears only when a message was given.
        setHasOptionsMenu(message != null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_image_preview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == R.id.chat_save_file) && (message != null)) {
            // Passes null as the folder, along with the chat type kept in the arguments.
            DownloadFileKt.download((_Application) requireContext().getApplicationContext(), null, message,
                    requireArguments().getString("corrType"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
