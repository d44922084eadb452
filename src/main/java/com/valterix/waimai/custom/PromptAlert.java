/*
 * A dialog with a title, message, two buttons and an optional checkbox, built from a layout
 * inflated in the constructor so every setter works before show(). onCreate attaches that layout
 * to the window together with the gravity and animation chosen beforehand. Both buttons dismiss
 * the dialog by default, but setOnBtnLeftClickListener or setOnBtnRightClickListener replaces that
 * handler. The tag lets one shared listener tell several alerts apart.
 */
package com.valterix.waimai.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shougou.kuaican.R;

/**
 * 提醒类
 */
public class PromptAlert extends Dialog implements android.view.View.OnClickListener {

    /**
     * Read only in onCreate, so changing it after the dialog has been created does not move it.
     */
    private int gravity = Gravity.CENTER;
    private LinearLayout contLayout;
    private TextView titleView,contView;
    private Button btnLeft,btnRight;
    private CheckBox mCheckBox;
    private LayoutInflater layoutInflater;
    /**
     * Like gravity, read only in onCreate; set it to false before the first show to skip the show
     * animation.
     */
    public boolean runAnim = true;
    private Object tag; //提醒类标签 用以指定监听类中的编号 然后识别按钮
    private Activity act;

    /**
     * 获取提醒类 TAG
     */
    public Object getTag()
    {
        return tag;
    }

    /**
     * 设置标签 以便提醒类监听类中做点击事件的识别区分
     */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }



    public PromptAlert(Context context) {
        super(context, R.style.LoadingAlertStyle);
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        act = (Activity) context;
        layoutInflater = LayoutInflater.from(context);
        contLayout = (LinearLayout) layoutInflater.inflate(R.layout.sg_dialog_prompt, null);
        titleView = (TextView) contLayout.findViewById(R.id.title_view);
        contView = (TextView) contLayout.findViewById(R.id.cont_view);

        // In the layout ids, prompt_btn2 is the left button and prompt_btn1 the right one.
        btnLeft = (Button) contLayout.findViewById(R.id.prompt_btn2);
        btnRight = (Button) contLayout.findViewById(R.id.prompt_btn1);
        mCheckBox = (CheckBox) contLayout.findViewById(R.id.prompt_checkbox);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        // The back key can close the dialog.
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window wd = getWindow();
        // The content is attached to the window only here, when the dialog is first created.
        wd.setContentView(contLayout);
        wd.setGravity(gravity);
        if (runAnim) {
        	wd.setWindowAnimations(R.style.PromptAlertShowStyle);
        }
    }

    @Override
    public void onClick(View v) {
        // Default handler for both buttons: close the dialog if it is showing.
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 设置提示框在屏幕中的位置
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 设置内容
     */
    public void setContent(String cont) {
        contView.setText(cont);
    }

    /**
     * 为提示内容文字增加图标
     */
    public void setContDrawableLeft(int resId) {
        // Loads the icon from the Activity passed to the constructor.
        Drawable drawable = this.act.getResources().getDrawable(resId);
        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        contView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 设置左边按钮文字
     */
    public void setBtnLeftText(String str) {
        btnLeft.setText(str);
    }


    /**
     * 设置右边按钮文字
     */
    public void setBtnRightText(String str) {
        btnRight.setText(str);
    }

    /**
     * 设置左边按钮点击事件
     */
    public void setOnBtnLeftClickListener(android.view.View.OnClickListener l) {
        // This replaces the dismissing handler, so the given listener has to close the dialog
        // itself.
        btnLeft.setOnClickListener(l);
    }

    /**
     * 设置右边按钮点击事件
     */
    public void setOnBtnRightClickListener(android.view.View.OnClickListener l) {
        btnRight.setOnClickListener(l);
    }

    /**
     * 获取内容view
     */
    public LinearLayout getContLayout()
    {
        return contLayout;
    }

    /**
     * 获取本提醒类的TitleView
     */
    public TextView getTitleView()
    {
        return titleView;
    }

    /**
     * 获取本提醒类的ContView
     */
    public TextView getContView()
    {
        return contView;
    }

    /**
     * 获取本提醒类的左显示按钮
     */
    public Button getBtnLeft()
    {
        return btnLeft;
    }

    /**
     * 获取本提醒类的右显示按钮
     */
    public Button getBtnRight()
    {
        return btnRight;
    }

    /**
     * 获取checkbox
     */
    public CheckBox getCheckBox()
    {
        return mCheckBox;
    }

    /**
     * 设置checkbox 是否显示
     */
    public void setCheckBoxVisible(int visible)
    {
        // Shows or hides the row that wraps the checkbox; pass View.VISIBLE, View.INVISIBLE or
        // View.GONE.
        contLayout.findViewById(R.id.prompt_checkbox_layout).setVisibility(visible);
    }

    /**
     * 设置checkBox是否选择
     */
    public void setCheckBoxChecked(boolean checked)
    {
        mCheckBox.setChecked(checked);
    }

    /**
     * 快捷添加方法
     */
    public static PromptAlert createSimpleAlert(Context context,String title,String msg,String btnOkStr)
    {
        // Shows the alert at once with only the left button. That button keeps its default dismiss
        // handler unless the caller replaces it on the returned alert.
        PromptAlert lAlert = new PromptAlert(context);
        lAlert.setTitle(title);
        lAlert.setContent(msg);
        lAlert.setBtnLeftText(btnOkStr);
        lAlert.getBtnRight().setVisibility(View.GONE);
        lAlert.show();
        return lAlert;
    }

}
