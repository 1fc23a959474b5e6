/*
 * Renders ResourceFile entries as list rows. Each row shows an app icon, a title and a size in MB,
 * and entries in state 1 get a second downloaded-size line. Row views are recycled through
 * convertView. Taps on a row go to the OnItemClickListener passed to setOnItemClickListener.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ResourceFile;

/**
 * ExtraData 用
 */

public class ExtraDataArrayAdapter extends ArrayAdapter<ResourceFile> {
    private LayoutInflater inflater;
    private int textViewResourceId;
    private AppManager appManager;
    private OnItemClickListener onItemClickListener;

    /**
     * コンストラクタ
     *
     * @param context
     * @param textViewResourceId item表示のリソースID
     */
    public ExtraDataArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        this.appManager = new AppManager(context);
        this.textViewResourceId = textViewResourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A new row is inflated, without a parent and using the layout ID from the
            // constructor, only when no recycled view is available.
            view = inflater.inflate(textViewResourceId, null);
        }

        final ResourceFile extraData = getItem(position);

        // インストールされていなければ ".gp." 入りのパッケージ名を使う
        String pkg = extraData.getPackageName();
        try {
            view.getContext().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Assumes at least three dot-separated parts: with a limit of 3, "a.b.c.d" splits into
            // "a", "b", "c.d" and becomes "a.b.gp.c.d".
            String[] parts = pkg.split("\\.", 3);
            pkg = parts[0] + "." + parts[1] + "." + "gp" + "." + parts[2];
        }
        Bitmap bitmap = appManager.getAppIcon(pkg);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageBitmap(bitmap);

        // status
        int state = extraData.getState();
        // Each visibility is set on every call because a recycled row may still show the previous
        // item's state.
        view.findViewById(R.id.installNormal).setVisibility(View.VISIBLE);
        view.findViewById(R.id.installSmall).setVisibility(View.GONE);
        view.findViewById(R.id.frame_install_size_2).setVisibility(state==1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.installSmall_2).setVisibility(state==1 ? View.VISIBLE : View.GONE);

        // title
        TextView titleTextView = view.findViewById(R.id.title);
        titleTextView.setText(extraData.getTitle());

        // size
        TextView sizeTextView = view.findViewById(R.id.sizeText);
        // Integer division by 1048576 (1024×1024) truncates, so 5,500,000 shows as "5MB" and any
        // value under 1048576 shows as "0MB".
        sizeTextView.setText(((extraData.getSize()/1048576L) + "MB"));

        // downloadSize
        if (extraData.getState() == 1) {
            view.findViewById(R.id.sizeText_2).setVisibility(View.VISIBLE);
            TextView downloadSizeTextView = view.findViewById(R.id.sizeText_2);
            downloadSizeTextView.setText((extraData.getDownloaded()/1048576L) + "MB");
        } else {
            view.findViewById(R.id.sizeText_2).setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listener must be set before any row is tapped, since it is called without a
                // null check.
                onItemClickListener.onItemClick(extraData);
            }
        });

        return view;
    }

    public interface OnItemClickListener {
        void onItemClick(ResourceFile extraData);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
