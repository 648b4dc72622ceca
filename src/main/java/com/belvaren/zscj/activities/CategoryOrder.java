/*
 * Lets the user pick and order up to 12 channels, using a draggable grid of chosen channels above
 * a grid of channels not yet added. onCreate reads the "where" and "type" extras, wires both
 * grids, then loads the channel lists on a worker thread. "results" become the fixed leading items
 * and set SETTLED_ITEM_NUM, "results2" fill the rest of the chosen list, and "results3" fill the
 * add list. Taps move the same maps between the two lists that back the adapters. Leaving through
 * back or the back button runs checkIfModified, which either finishes or posts the comma-joined
 * ids of the non-fixed channels and, on success, raises the opener's change flag.
 */
package com.belvaren.zscj.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.Main_2;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DragGridListView.DragAdapter;
import com.belvaren.zscj.views.DragGridListView.DragGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryOrder extends MyBaseActivity
{
    /**
     * Checked only when adding from the second grid, and the count includes the fixed leading
     * items.
     */
    private final static int MAX_ITEM_NUM = 12; // 拖拽排序Tab最多容纳Item的个数为12
    private LinearLayout mLastButton;
    private DragGridView mDragGridView;
    private MyDragAdapter mDragAdapter;
    private GridView mAddGridView;
    private SimpleAdapter mSimpleAdapter;
    private String mWhere;
    private String mType;
    private Dialog mProgressDialog;

    /**
     * Snapshot taken once, after loading; it holds the same map objects and is compared by "name"
     * in checkIfModified.
     */
    private List<HashMap<String, Object>> mInitData = new ArrayList<HashMap<String, Object>>(); // 一开始从服务器上获得的置顶
                                                                                                // +已关注的频道
    private List<HashMap<String, Object>> mStickItemData = new ArrayList<HashMap<String, Object>>(); // 需要置顶的Item
    private List<HashMap<String, Object>> mHasSelectedData = new ArrayList<HashMap<String, Object>>(); // 之后随着点击操作而动态变化
                                                                                                       // 如果该频道有修改则上传到网络
    private List<HashMap<String, Object>> mAddDataList = new ArrayList<HashMap<String, Object>>(); // 未添加的Item数据
    /**
     * After loading it holds every chosen id, fixed ones included; saveNewSelectedCategory clears
     * it and refills it with only the non-fixed ids in their current order.
     */
    private List<String> mSelectedIds = new ArrayList<String>();
    /**
     * Static, so it is shared by every instance and keeps the count from the last load; until a
     * load succeeds it stays 1 (or the earlier value). Read by the adapter, the tap handler and
     * checkIfModified.
     */
    public static int SETTLED_ITEM_NUM = 1; // 已经固定了顺序的Item个数
    /**
     * Set by any tap that moves an item and never reset here, so removing a channel and adding it
     * back still counts as a change.
     */
    private boolean mIfModify = false; // 当前拖拽设置有没有修改

    /**
     * Must run before getCategoryData, because the load callback calls notifyDataSetChanged on
     * both adapters created here.
     */
    private void assignViews()
    {
        mLastButton = (LinearLayout)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkIfModified();
            }
        });
        // 1.拖拽的GridView
        mDragGridView = (DragGridView)findViewById(R.id.dragGridView);
        // The list is passed to DragAdapter, but MyDragAdapter's getCount and getView read
        // mHasSelectedData directly, so that field must stay the backing list.
        mDragAdapter = new MyDragAdapter(this, mHasSelectedData);
        mDragGridView.setAdapter(mDragAdapter);
        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping a chosen channel moves it to the front of the second grid; the fixed
                // channels before SETTLED_ITEM_NUM stay.
                if (position < SETTLED_ITEM_NUM) return;
                // The whole map is moved, so its "categoryId" travels with it and is still present
                // if the channel is added back.
                HashMap<String, Object> singleItem = mHasSelectedData.get(position);
                TextView mTextView = (TextView)view.findViewById(R.id.item_text);
                String mString = mTextView.getText().toString();
                HashMap<String, Object> unselect = new HashMap<String, Object>();
                unselect.put("name", mString);
                // Inserted at index 0, so the most recently removed channel is shown first in the
                // second grid.
                mAddDataList.add(0, singleItem); // 先把删除掉的Item加到“添加更多”GridView上面
                mSimpleAdapter.notifyDataSetChanged();
                mHasSelectedData.remove(singleItem);
                mDragAdapter.notifyDataSetChanged();
                mIfModify = true;
            }
        });
        // 2.添加其他Item的GridView
        mAddGridView = (GridView)findViewById(R.id.addGridView);
        mSimpleAdapter =
            new SimpleAdapter(this, mAddDataList, R.layout.grid_item, new String[]{"name"}, new int[]{R.id.item_text});
        mAddGridView.setAdapter(mSimpleAdapter);
        mAddGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Example: with 2 fixed and 10 other channels chosen, the size is 12, so the toast
                // shows and nothing moves.
                if (mHasSelectedData.size() >= MAX_ITEM_NUM)
                {
                    Toast.makeText(CategoryOrder.this, "最多添加12个频道~", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    HashMap<String, Object> singleItem = mAddDataList.get(position);
                    TextView mTextView = (TextView)view.findViewById(R.id.item_text);
                    String mString = mTextView.getText().toString();
                    HashMap<String, Object> selected = new HashMap<String, Object>();
                    selected.put("name", mString);
                    // Appended after all chosen items, so a newly added channel lands at the end,
                    // behind any reordered ones.
                    mHasSelectedData.add(singleItem);
                    mDragAdapter.notifyDataSetChanged();
                    mAddDataList.remove(singleItem);
                    mSimpleAdapter.notifyDataSetChanged();
                    mIfModify = true;
                }
            }
        });
    }

    /**
     * Renders the chosen list; items before SETTLED_ITEM_NUM are drawn disabled.
     */
    private class MyDragAdapter extends DragAdapter
    {
        @Override
        public int getCount()
        {
            return mHasSelectedData.size();
        }

        public MyDragAdapter(Context context, List<HashMap<String, Object>> list)
        {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // super.getView is still called, but its return value is unused; a new row is inflated
            // on every call instead of reusing convertView.
            super.getView(position, convertView, parent);
            View view = View.inflate(TheApplication.getContext(), R.layout.grid_item, null);
            TextView mTextView = (TextView)view.findViewById(R.id.item_text);
            mTextView.setText((String)mHasSelectedData.get(position).get("name"));
            // Example: with SETTLED_ITEM_NUM 2, positions 0 and 1 are disabled, matching the tap
            // guard that ignores them.
            if (position < SETTLED_ITEM_NUM)
            {// 前几个固定的Item设为不可用
                view.setEnabled(false);
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_order);
        if (getIntent() != null)
        { // 1.Intent传递参数，进入的那个频道类别
            // mWhere only chooses which screen's flag is raised after saving; mType is sent with
            // both the load and the save.
            mWhere = getIntent().getStringExtra("where");
            mType = getIntent().getStringExtra("type");
        }
        assignViews();
        getCategoryData(); // 2.从服务器上获取数据
    }

    /**
     * Shows a loading dialog and fetches the lists off the UI thread. A code other than 100
     * changes nothing, and both lists stay empty.
     */
    public void getCategoryData()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(CategoryOrder.this, "", "Loading..");
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Runs on a worker thread; the lists backing live adapters are filled and the
                    // UI is told to refresh on the UI thread, through runOnUiThread.
                    JSONObject jsobj = BaseDataService.getCategoryData(UserInfo.USER_ID, mType);
                    int result = jsobj.getInt("code");
                    if (result == 100)
                    {
                        // Assigned on the worker thread, together with SETTLED_ITEM_NUM, before
                        // the UI-thread block that reads them runs.
                        mStickItemData = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        SETTLED_ITEM_NUM = mStickItemData.size();
                        final List<HashMap<String, Object>> unStickList =
                            JsonUtils.parseJsonArray(jsobj.getJSONArray("results2"));
                        final List<HashMap<String, Object>> addList =
                            JsonUtils.parseJsonArray(jsobj.getJSONArray("results3"));
                        // The parsed lists are captured as finals and applied on the UI thread, so
                        // the adapter lists change only there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                        mHasSelectedData.addAll(unStickList);
                        // 把stickList插入到mHasSelectedData的起始位置，NOTICE：顺序不能反
                        for (int i = 0; i < mStickItemData.size(); i++)
                        {
                            HashMap<String, Object> stickItem = mStickItemData.get(i);
                            mHasSelectedData.add(i, stickItem);
                        }
                        // Collects ids of every chosen item, fixed ones included, in display
                        // order.
                        for (int i = 0; i < mHasSelectedData.size(); i++)
                        {
                            HashMap<String, Object> id = mHasSelectedData.get(i);
                            mSelectedIds.add((String)id.get("categoryId"));
                        }
                        // Taken after the fixed items are inserted, so index i here lines up with
                        // index i of mHasSelectedData.
                        mInitData.addAll(mHasSelectedData);
                        mAddDataList.addAll(addList);
                                mDragAdapter.notifyDataSetChanged();
                                mSimpleAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                catch (final NetConnectionException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                finally
                {
                    // Runs whether the request succeeded, returned another code or threw, so the
                    // dialog never stays up.
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Uploads the current order of the non-fixed channels. Example: chosen ids after the fixed
     * ones are 7, 3, 9; the builder becomes ",7,3,9", and the leading comma is dropped to send
     * "7,3,9".
     */
    private void saveNewSelectedCategory()
    {
        // Kept in a field, unlike the loading dialog, so onDestroy can dismiss it if the screen is
        // destroyed mid-save.
        mProgressDialog = ProgressDialog.show(CategoryOrder.this, "", "保存中..");
        mSelectedIds.clear(); // 由于用户的拖拽，顺序可能发生变化，所以重新清空
        // Starts after the fixed items, so their ids are never sent.
        for (int i = mStickItemData.size(); i < mHasSelectedData.size(); i++)
        { // 拼接和记录categoryIds
            HashMap<String, Object> map = mHasSelectedData.get(i);
            mSelectedIds.add((String)map.get("categoryId"));
        }
        final StringBuilder categoryIds = new StringBuilder();
        for (int i = 0; i < mSelectedIds.size(); i++)
        { // 拼接和记录categoryIds
            categoryIds.append("," + mSelectedIds.get(i));
        }
        String idStr = "";
        // With no non-fixed channels the builder is empty, deleteCharAt(0) would throw, and an
        // empty string is sent instead.
        if (categoryIds.length() > 0)
        {
            idStr = categoryIds.deleteCharAt(0).toString();
        }
        final String idStrF = idStr;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    JSONObject jsobj = BaseDataService.saveCategoryData(UserInfo.USER_ID, idStrF, mType);
                    int result = jsobj.getInt("code");
                    if (result == 100)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(CategoryOrder.this, "保存成功", Toast.LENGTH_SHORT).show();
                                // Any other value of mWhere raises neither screen flag; only the
                                // UserInfo flag below is set.
                                if (TextUtils.equals(mWhere, "NewsShow_Tab1"))
                                {
                                    NewsShow.CATEGORY_HAS_CHANGED = true;
                                }
                                else if (TextUtils.equals(mWhere, "Main2_Tab1"))
                                {
                                    Main_2.CATEGORY_HAS_CHANGED = true;
                                }
                                // RESULT_OK lets a caller that started this for a result know that
                                // a save happened.
                                CategoryOrder.this.setResult(RESULT_OK);
                                CategoryOrder.this.finish(); // 自身关闭
                                UserInfo.CATEGORY_HAS_CHANGED = true; // 用户主页面那个频道标记
                            }
                        });
                    }
                    else
                    {
                        // The screen stays open after a failed save; mIfModify is still true, so
                        // pressing back again retries it.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(TheApplication.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (NetConnectionException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                finally
                {
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Decides between saving and closing. Equal sizes trigger a name-by-name comparison from
     * SETTLED_ITEM_NUM onward, and a size difference alone counts as a change. Example: initial
     * [A,B,C], now [A,C,B], with 1 fixed: i=1 compares B with C, they differ, so it saves. If the
     * load failed, both lists are empty and, without taps, the screen simply closes.
     */
    private void checkIfModified()
    { // 返回时检测有没有修改
        if (mInitData.size() == mHasSelectedData.size())
        {
            for (int i = 0; i < mInitData.size(); i++)
            {
                // Fixed positions are skipped because they cannot be moved or removed.
                if (i >= SETTLED_ITEM_NUM)
                {
                    HashMap<String, Object> initData = mInitData.get(i);
                    HashMap<String, Object> selected = mHasSelectedData.get(i);
                    String initName = (String)initData.get("name");
                    String selectedName = (String)selected.get("name");
                    if (!TextUtils.equals(initName, selectedName))
                    {
                        mIfModify = true;
                        break;
                    }
                }
            }
        }
        else
        {
            mIfModify = true;
        }
        if (mIfModify)
        {
            // 把mHasSelected结构组合为String并上传到网络
            saveNewSelectedCategory();
        }
        else
        {
            CategoryOrder.this.finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // checkIfModified finishes the screen itself, after the save when something changed.
        checkIfModified();
    }

    @Override
    protected void onDestroy()
    {
        // Only the save dialog is covered here; the loading dialog is dismissed by its own thread.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
