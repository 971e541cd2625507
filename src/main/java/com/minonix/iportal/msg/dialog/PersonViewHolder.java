/*
 * Holds the views of one person chat list row so they are found once and reused when the row is
 * redrawn. It has no behaviour, only public fields filled and read by classes in this package.
 */
package com.minonix.iportal.msg.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;

/**
 * Its fields match GroupViewHolder in name and type, but the two share no supertype, so code
 * cannot use one in place of the other without a cast failure.
 */
class PersonViewHolder {
	public ImageView headView;
    public ImageView footView;
	public TextView nameView;
	public TextView timeView;//时间栏时间信息
	public ImageView dialogImageView;//聊天气泡图片

	public TextView dialogTextView;//聊天气泡文本信息
	
	public LinearLayout layout;//所有聊天内容区域
	public LinearLayout contentLayout;//聊天气泡内容区域
	public LinearLayout stateLayout;
	
	public LinearLayout imageLayout;//聊天气泡图片内容区域

	public LinearLayout timeLayout;

    public ProgressBar progressBar;
    public ImageView sendFail;
    
    
  //再聊类型按钮
    public ItemDialogMixLayout itemMixLayout;
    public ItemDialogFileLayout itemFileLayout;
    public ItemDialogSoundLayout itemSoundLayout;
    public ItemDialogPositionLayout itemPositionLayout;
    public ItemDialogLinkLayout itemLinkLayout;
    public ItemDialogNewsLayout itemNewsLayout;
    
    public TextView refusedTipTextView;//拒接的提示
    /**
     * A plain View rather than a TextView, so any view from the row layout can be stored here.
     */
    public View blankView;//拒接的提示
}
