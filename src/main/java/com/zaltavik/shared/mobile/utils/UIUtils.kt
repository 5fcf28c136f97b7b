package com.zaltavik.shared.mobile.utils

import android.view.View
import android.view.ViewGroup

object UIUtils {

	fun setViewWidth(view: View, width:Int){
		// The view must already have layout params; a null value fails at this typed assignment.
		var lp:ViewGroup.LayoutParams = view.layoutParams;


		when (width){
			ViewGroup.LayoutParams.MATCH_PARENT->{
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				
			}
			// 0 means wrap content
			0->{
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			else->{
				   // We need to set the size in pixels and to convert dpi to get this size.
                val widthDps = width*view.context.resources.displayMetrics.density
					// Width is in dp: 100 at density 2.0 gives 200 px after rounding.
					lp.width = Math.round(widthDps);
			}
		}
		
		view.layoutParams = lp;
	}
	
	fun setViewHeight(view:View, height:Int){
		var lp:ViewGroup.LayoutParams = view.layoutParams;


		when(height){
			ViewGroup.LayoutParams.MATCH_PARENT->{
				// The current width is kept; only the height follows the same dp, 0 and
				// MATCH_PARENT rules as the width.
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				
			}
			// 0 means wrap content
			0->{
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			else->{
				// We need to set the size in pixels and to convert dpi to get this size.
				val heightDps = height*view.context.resources.displayMetrics.density
				lp.height = Math.round(heightDps);
			}
		}
		
		view.layoutParams = lp;
	}
	
	
}
