/*
 * Multi-select image picker screen. onCreate wires the back and finish buttons and the grid, then
 * either requests storage read permission or loads straight away. loadImages fills mPaths from the
 * media store, and the grid shows them. Taps toggle paths in mSelected up to Bimp.MAX_COUNT,
 * refreshing the finish label and check marks. Finish appends one ImageItem per selected path to
 * Bimp.tempSelectBitmap, in tap order, and closes.
 */
package com.belvaren.zscj.views.SelectPictures.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.MyBaseActivity;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册多选：列出本机图片，点选（最多 Bimp.MAX_COUNT 张）后按"完成"放入 Bimp.tempSelectBitmap 并关闭；
 * 调用方在 onResume 里取走。返回键不带走任何图片。
 */
public class AlbumActivity extends MyBaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_STORAGE = 1;

    /** 本机全部图片的路径，新的在前 */
    private List<String> mPaths = new ArrayList<String>();
    /** 选中的路径，按点选顺序 */
    private List<String> mSelected = new ArrayList<String>();
    private AlbumAdapter mAdapter;
    private TextView mFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // The grid loads thumbnails through the universal ImageLoader, so it is set up before any
        // getView runs.
        Define.initImageLoader(this);

        findViewById(R.id.last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching Bimp.tempSelectBitmap.
                finish();
            }
        });
        mFinish = (TextView) findViewById(R.id.finish);
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends to the shared list without clearing it; clearing is left to the screen
                // that reads it.
                for (String path : mSelected) {
                    Bimp.tempSelectBitmap.add(new ImageItem(path));
                }
                finish();
            }
        });
        GridView gridView = (GridView) findViewById(R.id.gridView);
        mAdapter = new AlbumAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mPaths.get(position);
                // Tapping a selected tile unselects it, and the limit only blocks new picks. With
                // 9 already picked, a tenth tap shows a toast and changes nothing.
                if (mSelected.contains(path)) {
                    mSelected.remove(path);
                } else if (mSelected.size() >= Bimp.MAX_COUNT) {
                    Toast.makeText(TheApplication.getContext(), "最多只能选择" + Bimp.MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mSelected.add(path);
                }
                updateFinish();
                mAdapter.notifyDataSetChanged();
            }
        });
        updateFinish();

        // Runtime permission exists only from API 23. Below that, or when permission is already
        // granted, images load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE) {
            // grantResults can be empty if the request was interrupted, hence the length check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
            } else {
                Toast.makeText(TheApplication.getContext(), "没有读取图片的权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateFinish() {
        // Shows picks against the limit; 3 picks read (3/9).
        mFinish.setText("完成(" + mSelected.size() + "/" + Bimp.MAX_COUNT + ")");
    }

    /** 查询系统媒体库里的图片 */
    private void loadImages() {
        // Cleared first so a second load, for example after permission is granted, does not
        // duplicate paths.
        mPaths.clear();
        // Only the DATA column (the file path) is read, newest DATE_ADDED first. Rows with a null
        // path are skipped.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    if (path != null) {
                        mPaths.add(path);
                    }
                }
            } finally {
                // finally closes the cursor even if the column lookup throws.
                cursor.close();
            }
        }
        if (mPaths.isEmpty()) {
            Toast.makeText(TheApplication.getContext(), "相册里没有图片", Toast.LENGTH_SHORT).show();
        }
        // Refreshes the grid even when the list is empty, so it shows zero tiles.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mPaths; each item id is its position.
     */
    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_album, parent, false);
                // Tiles are square and a third of the screen wide, so 1080 px gives 360x360. Falls
                // back to display metrics when TheApplication.screenWidth is not positive.
                int side = TheApplication.screenWidth > 0 ? TheApplication.screenWidth / 3
                        : getResources().getDisplayMetrics().widthPixels / 3;
                convertView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView check = (TextView) convertView.findViewById(R.id.check);
            String path = mPaths.get(position);
            // A recycled view whose tag already holds this file URI keeps its image; only a
            // different path starts a new load.
            if (!("file://" + path).equals(image.getTag())) {
                image.setTag("file://" + path);
                ImageLoader.getInstance().displayImage("file://" + path, image, Define.getDisplayImageOptions());
            }
            // Both the selected state and the check text come from mSelected. contains is a linear
            // scan over at most MAX_COUNT paths.
            check.setSelected(mSelected.contains(path));
            check.setText(mSelected.contains(path) ? "✓" : "");
            return convertView;
        }
    }
}
