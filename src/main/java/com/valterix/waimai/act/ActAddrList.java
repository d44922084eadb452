/*
 * Lists the saved delivery addresses for sg.id and lets the user pick, edit, delete or add one.
 * loadData fetches the list into mData, and addView builds one row per entry, with each row's
 * listeners capturing its index into mData. Every change goes to the same server endpoint with a
 * different type ("moren" to make a row default, "delete" to remove it), and a successful delete
 * reloads the whole list. Tapping a non-default row makes it the default and closes the screen,
 * while its checkbox does the same without closing. Adding or editing opens ActAddrAdd, and
 * onResume closes this list after that screen reports a server save through existAction.
 */
package com.valterix.waimai.act;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewSupportScrollChanged;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAddrList extends TempBaseActivity implements View.OnClickListener {
    /**
     * Holds one inflated row per mData entry, in the same order.
     */
    private LinearLayout mCont;
    /**
     * Rows from the last successful load, keyed by the server's field names (truename, phone,
     * address, is_moren, addressid); positions captured by row listeners index into this list.
     */
    private List<Map<String, String>> mData;
    private List<CheckBox> cbs;
    public PullToRefreshScrollViewSupportScrollChanged mPullRefreshScrollView;
    /**
     * True only between a row tap and its update callback; it is what makes a successful default
     * change close the screen, unlike a checkbox click or the automatic update during addView.
     */
    private boolean isSuccess = false;

    @Override
    protected void init() {
        loadMainUI(R.layout.sg_act_addr_list);
        title("常用配送地址");
        ActAddrAdd.existAction = false; // a save made from a check screen must not close a list opened later

        mCont = fv(R.id.addrlist_cont);
        aq.id(R.id.addrlist_goto_add).clicked(this);

        mPullRefreshScrollView = fv(R.id.addrlist_pull_refresh_scrollview);
        // Formatted once here with date and time, then reused on every pull, so the shown "last
        // updated" text is the moment the screen was built.
        final String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PullToRefreshScrollViewSupportScrollChanged.SupportScrollChangedScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PullToRefreshScrollViewSupportScrollChanged.SupportScrollChangedScrollView> refreshView) {
                mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData();
            }
        });

        mData = new ArrayList<Map<String, String>>();
        cbs = new ArrayList<CheckBox>();

        loadData();
    }

    @Override
    public void onClick(View v) {
        // The add button sends sg.id as addressid with type "add" and empty name, phone and
        // address, so ActAddrAdd opens with a blank form.
        Bundle bundle = new Bundle() ;
        bundle.putString("addressid", sg.id) ;
        bundle.putString("type", "add") ;
        bundle.putString("member", "0") ;
        bundle.putString("name", "") ;
        bundle.putString("phone", "") ;
        bundle.putString("addr", "") ;
        skipPage(ActAddrAdd.class,bundle) ;
    }

    private void loadData() {
        // Clearing the data, the checkbox list and the rows before the request means each load or
        // pull rebuilds the screen from scratch; if the request fails, the list stays empty.
        mData.clear();
        cbs.clear();
        mCont.removeAllViews();
        String url = Const.URL_SUFFIX_INDEX + String.format("&c=user&f=address_list&userid=%s", sg.id);
        aq.progress(Utils.createLoadingDialog(this)).ajax(url,
                String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String object, AjaxStatus status) {
                        // Called first in every outcome, so the pull-to-refresh spinner stops even
                        // on a network or parse failure.
                        mPullRefreshScrollView.onRefreshComplete();
                        if (object == null)
                            toast_net_error();
                        else {
                            // Every ":null" becomes ':""', so {"phone":null} turns into {"phone":""},
                            // and a name or address that holds the text "null" stays as it is.
                            object = object.replace(":null", ":\"\"");
                            try {
                                JSONObject obj = new JSONObject(object);
                                String code = obj.getString("code");
                                String msg = obj.getString("msg");
                                if ("1".equals(code)) {
                                    JSONArray array = obj.getJSONArray("result");
                                    // Each element of result becomes one map through
                                    // Utils.createMapFromJsonObject; addView then runs once, after
                                    // all are added.
                                    for (int i = 0; i < array.length(); i++) {
                                        Map<String, String> map = Utils
                                                .createMapFromJsonObject(array
                                                        .getJSONObject(i));
                                        mData.add(map);
                                    }
                                    addView();
                                } else
                                    toast(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
    }

    private void addView() {
        for (int i = 0; i < mData.size(); i++) {
            // A final copy is needed for the anonymous listeners below, and it gives each row its
            // own index.
            final int position = i;
            View v = getLayoutInflater().inflate(R.layout.sg_item_addr_list,
                    null);
            TextView name = fv(v, R.id.addrlist_name);
            TextView addr = fv(v, R.id.addrlist_addr);
            CheckBox cb = fv(v, R.id.addrlist_checkbox);
            View del = fv(v, R.id.addrlist_del);
            View adit = fv(v, R.id.addrlist_adit);
            final String name_ = mData.get(i).get("truename");
            final String phone = mData.get(i).get("phone");
            final String addr_ = mData.get(i).get("address");
            final String is_moren = mData.get(i).get("is_moren");
            final String addressid = mData.get(i).get("addressid") ;
            // The row heading puts the phone before the name, e.g. "13812345678(name)".
            String title = phone + "(" + name_ + ")";
            name.setText(title);
            addr.setText(addr_);
            
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already default just closes the screen, with no
                    // request.
                    if ("1".equals(is_moren))
                        finish();
                    else {
                        isSuccess = true;
                        updateDefaultAddr(position);
                    }
                }
            });
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox changes the default without setting isSuccess, so the screen
                    // stays open; clicking the default row's box sends nothing.
                    if (!"1".equals(is_moren))
                        updateDefaultAddr(position);
                }
            });
            adit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle() ;
                    bundle.putString("addressid", addressid) ;
                    // Edit passes this row's own addressid and current values, so ActAddrAdd opens
                    // prefilled in edit mode.
                    bundle.putString("type", "edit") ;
                    bundle.putString("member", "0") ;
                    bundle.putString("name", name_) ;
                    bundle.putString("phone", phone) ;
                    bundle.putString("addr", addr_) ;
                    skipPage(ActAddrAdd.class,bundle) ;
                }
            });
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delPrompt(position);
                }
            });
            // For the default row, updateDefaultAddr is called while building, which on success
            // copies its phone, address and name into sg; isSuccess is false here, so the screen
            // does not close. Its delete button is hidden, so the default cannot be deleted from
            // this list.
            if ("1".equals(is_moren)) {
                updateDefaultAddr(i);
                cb.setChecked(true);
                del.setVisibility(View.GONE);
            } else {
                cb.setChecked(false);
                del.setVisibility(View.VISIBLE);
            }
            cbs.add(cb);

            mCont.addView(v);
        }
    }

    /**
     * Sends the row at position with type "moren" and member "0". On code "1" its phone, address
     * and name are copied into sg, and a pending row tap (isSuccess) shows a toast and closes the
     * screen.
     */
    private void updateDefaultAddr(int position) {
        final String addressid = mData.get(position).get("addressid");
        final String phone = mData.get(position).get("phone");
        final String addr = mData.get(position).get("address");
        final String name = mData.get(position).get("truename");

        String url = Const.URL_SUFFIX_INDEX + String.format("&c=user&f=address&addressid=%s&phone=%s&address=%s&truename=%s&type=%s&member=%s", addressid,Uri.encode(phone),Uri.encode(addr),Uri.encode(name),"moren","0");
        aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(object==null) toast_net_error();
                else{
                    try {
                        String code = object.getString("code") ;
                        String msg = object.getString("msg") ;
                        if(!"1".equals(code)) 
                            toast(msg);
                        else{
                            sg.app_phone = phone ;
                            sg.addr = addr ;
                            sg.truename = name ;
                            if(isSuccess){
                                isSuccess = false ;
                                toast("默认地址修改成功");
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A failed change forgets the row tap, so a later automatic update does not close
                // the screen.
                isSuccess = false;
            }
        });
    }

    /**
     * Only the left button, labelled delete, gets a listener here; it dismisses the dialog before
     * starting the request.
     */
    private void delPrompt(final int position) {
        final PromptAlert alert = new PromptAlert(this);
        alert.setTitle("提示");
        alert.setContent("确定删除?");
        alert.setBtnLeftText("删除");
        alert.setBtnRightText("取消");
        alert.setOnBtnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                delAddr(position);
            }
        });
        alert.show();
    }

    /**
     * Sends the row with type "delete"; phone, address and name are included and encoded as in the
     * other address calls.
     */
    private void delAddr(int position) {
        final String addressid = mData.get(position).get("addressid");
        final String phone = mData.get(position).get("phone");
        final String addr = mData.get(position).get("address");
        final String name = mData.get(position).get("truename");

        String url = Const.URL_SUFFIX_INDEX + String
                .format("&c=user&f=address&addressid=%s&phone=%s&address=%s&truename=%s&type=%s&member=%s",
                        addressid, Uri.encode(phone), Uri.encode(addr), Uri.encode(name), "delete", "0");
        aq.progress(Utils.createLoadingDialog(this)).ajax(url,
                JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                            AjaxStatus status) {
                        if (object == null)
                            toast_net_error();
                        else {
                            try {
                                String code = object.getString("code");
                                String msg = object.getString("msg");
                                if (!"1".equals(code))
                                    toast(msg);
                                else {
                                    // On success the whole list is fetched again rather than one
                                    // row being removed, so the positions held by the new rows
                                    // match the fresh mData.
                                    loadData();
                                    toast("删除成功");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After ActAddrAdd saves to the server and finishes, this list resumes with the flag set
        // and closes too; the flag is cleared first so it acts only once.
        if (ActAddrAdd.existAction) {
            ActAddrAdd.existAction = false;
            finish();
        }
    }
}
