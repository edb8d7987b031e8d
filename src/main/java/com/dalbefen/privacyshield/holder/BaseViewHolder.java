package com.dalbefen.privacyshield.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Abstract base class with bind and recycle hooks.
 *
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	protected BaseViewHolder(View itemView) {
		super(itemView);
	}
	
	public abstract void bind();
	
	public abstract void recycle();
	
	public static void init(){
		
	}

}
