/*
 * Edits one delivery contact (name, phone, address) in a form prefilled from intent extras and
 * saves it. The "type" extra picks the title and is also sent with the request. On save the input
 * is checked, then sent to the server when sg.id is non-empty, or handed to login.setDefualAddress
 * otherwise. A successful server save copies the values into sg and sets the static existAction,
 * which ActAddrList reads in onResume to close itself as well.
 */
package com.valterix.waimai.act;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActAddrAdd extends TempBaseActivity implements View.OnClickListener {
    /**
     * Static so it outlives this activity: set true only after a server save succeeds, then read
     * and cleared by ActAddrList.onResume.
     */
    public static boolean existAction = false ;
    private SGLogin login = null ;
    @Override
    protected void init() {
        loadMainUI(R.layout.sg_act_addr_add);
        // getExtras() is read with no null check, so every caller must pass a bundle; any type
        // other than "add", including a missing one, gives the edit title.
        String type = this.getIntent().getExtras().getString("type") ;
        if("add".equals(type))title("添加配送地址");
        else title("编辑配送地址");
        aq.id(R.id.addradd_save).clicked(this) ;
        login = new SGLogin(this);
        existAction = false ;
        String name = this.getIntent().getExtras().getString("name") ;
        String phone = this.getIntent().getExtras().getString("phone") ;
        String addr = this.getIntent().getExtras().getString("addr") ;
        aq.id(R.id.addradd_name).text(name);
        aq.id(R.id.addradd_phone).text(phone);
        aq.id(R.id.addradd_addr).text(addr);
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so an entry of only spaces counts as empty and the length check below
        // ignores surrounding blanks.
        final String fname = aq.id(R.id.addradd_name).getText().toString().trim();
        final String fphone = aq.id(R.id.addradd_phone).getText().toString().trim();
        final String faddr = aq.id(R.id.addradd_addr).getText().toString().trim();
        if (TextUtils.isEmpty(fname)) {
            toast("请输入联系人姓名");
            return;
        }
        if (TextUtils.isEmpty(fphone)) {
            toast("请输入联系人手机号码");
            return;
        }
        // Accepts exactly 11 digits starting 13, 15 or 18: "13812345678" passes, while
        // "17012345678" or the 10-digit "1381234567" is rejected.
        String regExp = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(fphone);
        if (!m.matches()) {
            toast("请输入正确的手机号码");
            return;
        }

        if (TextUtils.isEmpty(faddr)) {
            toast("请填写配送地址");
            return;
        }
        
        // Counts characters of the trimmed text: "abcd" (4) is refused and "abcde" (5) passes.
        if (faddr.length() < 5) {
            toast("配送地址长度不能小于5");
            return;
        }
        
        // A non-empty sg.id sends the entry to the server; otherwise it goes to login with no
        // request.
        if(!TextUtils.isEmpty(sg.id))
            add(fname, fphone, faddr) ;
        else 
            addToLocal(fname, fphone, faddr);
    }
    
    private void addToLocal(String name , String phone , String address){
        login.setDefualAddress(name, phone, address) ;
        finish() ;
    }
    

    /**
     * 添加收货地址
     * @param name
     * @param phone
     * @param addr
     */
    private void add(final String name , final String phone, final String addr) {
        String addressid = this.getIntent().getExtras().getString("addressid") ;
        final String type = this.getIntent().getExtras().getString("type") ;
        final String member = this.getIntent().getExtras().getString("member") ;
        final String _name = this.getIntent().getExtras().getString("name") ;
        final String _phone = this.getIntent().getExtras().getString("phone") ;
        final String _addr = this.getIntent().getExtras().getString("addr") ;
        // addressid, type and member go into the query as they are, while phone, address and name
        // pass through Uri.encode so that spaces or & in them cannot split the query string.
        String url = Const.URL_SUFFIX_INDEX + String.format("&c=user&f=address&addressid=%s&phone=%s&address=%s&truename=%s&type=%s&member=%s", addressid,Uri.encode(phone),Uri.encode(addr),Uri.encode(name),type,member);
        aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A null object gets the network-error toast and the form stays open for another
                // try.
                if(object==null) toast_net_error();
                else{
                    try {
                        String code = object.getString("code") ;
                        String msg = object.getString("msg") ;
                        // Only code "1" counts as success; any other code shows the server's msg
                        // and keeps the form open.
                        if(!"1".equals(code)) 
                            toast(msg);
                        else{
                            if("edit".equals(type) && "0".equals(member) && sg.truename.equals(_name)&&sg.app_phone.equals(_phone)&&sg.addr.equals(_addr)){
                                sg.truename = name ;
                                sg.app_phone = phone ;
                                sg.addr = addr ;
                            }
                            sg.app_phone = phone ;
                            sg.addr = addr ;
                            sg.truename = name ;
                            // Set before finish() so that ActAddrList, resumed next, sees it and
                            // closes as well.
                            existAction = true  ;
                            toast(msg);
                            finish();
                        }
                    } catch (JSONException e) {
                        // Reached when code or msg is missing from the response; only a stack
                        // trace is printed and the form stays open.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
