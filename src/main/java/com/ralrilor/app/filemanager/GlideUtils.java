/*
 * Static helpers that return the Glide singleton for a context, and a request manager bound to a
 * view cast to GlideRequests.
 */
package com.ralrilor.app.filemanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.bumptech.glide.Glide;

public final class GlideUtils {
	@NonNull
	public static Glide getGlide(@NonNull Context context){

		return Glide.get(context);
	}

	@NonNull
	public static GlideRequests getGlideFromView(@NonNull View view){
		return (GlideRequests) Glide.with(view);
	}

}
