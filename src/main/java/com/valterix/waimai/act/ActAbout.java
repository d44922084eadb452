/*
 * Builds the about screen: a label showing the app name followed by the version name, and four
 * buttons, sg_about_btn1 to sg_about_btn4, sharing one click handler that opens
 * ActSellerSettledDown or ActTalent or passes the about_phone text to Utils.call.
 */
package com.valterix.waimai.act;

import android.content.pm.PackageManager;
import android.view.View;

import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

public class ActAbout extends TempBaseActivity implements View.OnClickListener {
    @Override
    protected void init() {
        loadMainUI(R.layout.sg_act_about);
        title("关于我们");

        try {
            String appName = getString(R.string.app_name);
            String version = Utils.getVersionName(this);
            // With an app name of "Shop" and version "2.1" the label reads "Shopv2.1", with the
            // "v" placed between them and no space.
            aq.id(R.id.sg_about_version).text(String.format("%sv%s", appName, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Ids are looked up by name at run time, so i = 3 finds sg_about_btn3; a name missing from
        // the resources yields 0.
        for (int i = 1; i < 5; i++) {
            int id = getResources().getIdentifier("sg_about_btn" + i, "id", getPackageName());
            aq.id(id).clicked(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sg_about_btn1:
            skipPage(ActSellerSettledDown.class);
            break;
        case R.id.sg_about_btn2:
            skipPage(ActTalent.class);
            break;
        case R.id.sg_about_btn4:
            Utils.call(this, aq.id(R.id.about_phone).getText().toString());
            break;
        default:
            break;
        }
    }
}
