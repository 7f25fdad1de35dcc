/*
 * Glide model loader that turns an ApkFileModel, which holds a file path, into loadable data
 * through a pluggable ApkDataOpener. A factory hands its opener to each loader it builds. The
 * loader wraps each request in an ApkFileFetcher keyed by the model; the fetcher opens the data in
 * loadData, reports it through Glide's callback and passes it back to the opener's close in
 * cleanup. ApkDrawableFactory supplies an opener that returns the apk-type icon from MimeIcons as
 * a Drawable.
 */
package com.ralrilor.app.filemanager;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.ralrilor.app.filemanager.misc.MimeIcons;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ApkFileLoader<Data> implements ModelLoader<ApkFileLoader.ApkFileModel, Data> {
	
	/**
	 * Shared by every fetcher this loader builds; it produces the data and names its class.
	 */
	private final ApkDataOpener<Data> opener;
	
	public ApkFileLoader(ApkDataOpener<Data> opener) {
		this.opener = opener;
	}
	
	@Override
	public LoadData<Data> buildLoadData(@NonNull ApkFileModel apkFileModel, int width, int height, @NonNull Options options) {
		// The ObjectKey wraps the model, so requests for equal paths share one cache key; width,
		// height and options do not change the result.
		return new LoadData<>(new ObjectKey(apkFileModel), new ApkFileFetcher<>(apkFileModel, opener));
	}
	
	@Override
	public boolean handles(@NonNull ApkFileModel apkFileModel) {
		// Every ApkFileModel is accepted, so this loader claims all models of that type.
		return true;
	}
	
	public static class ApkFileModel {
		private String path;
		
		public ApkFileModel(String path) {
			this.path = path;
		}
		
		public Drawable getApkIcon() {
			return MimeIcons.getIconDrawable(DApp.getInstance(), path, "application/vnd.android.package-archive");
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality and hash both rest on the path alone, and they are what the ObjectKey
			// compares.
			return o instanceof ApkFileModel && path.equals(((ApkFileModel) o).path);
		}
		
		@Override
		public int hashCode() {
			return path.hashCode();
		}
	}
	
	public static class ApkLoaderFactory<Data> implements ModelLoaderFactory<ApkFileModel, Data> {
		
		private final ApkDataOpener<Data> dataFetcher;
		
		public ApkLoaderFactory(ApkDataOpener<Data> opener) {
			this.dataFetcher = opener;
		}
		
		@Override
		@NonNull
		public final ModelLoader<ApkFileModel, Data> build(
				@NonNull MultiModelLoaderFactory multiFactory) {
			// Each build returns a new loader over the same opener; multiFactory is not consulted.
			return new ApkFileLoader<>(dataFetcher);
		}
		
		@Override
		public final void teardown() {
			// Do nothing.
		}
	}
	
	static class ApkDrawableFactory extends ApkLoaderFactory<Drawable> {
		
		public ApkDrawableFactory() {
			super(new ApkDataOpener<Drawable>() {
				@Override
				public Drawable openData(ApkFileModel file) {
					return file.getApkIcon();
				}
				
				@Override
				public Class<Drawable> getDataClass() {
					return Drawable.class;
				}
				
				// Empty, so the fetcher's cleanup does nothing for this opener.
				@Override
				public void close(Drawable data) {
				
				}
			});
		}
	}
	
	private static final class ApkFileFetcher<Data> implements DataFetcher<Data> {
		
		private final ApkFileModel model;
		private final ApkDataOpener<Data> dataOpener;
		/**
		 * Set by loadData and read by cleanup; stays null if opening failed.
		 */
		private Data loadedData;
		
		ApkFileFetcher(ApkFileModel model,
		               ApkDataOpener<Data> opener) {
			this.model = model;
			this.dataOpener = opener;
		}
		
		@Override
		public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Data> callback) {
			try {
				// The open runs inside loadData itself. Only FileNotFoundException becomes
				// onLoadFailed; any other exception leaves this method uncaught.
				loadedData = dataOpener.openData(model);
			} catch (FileNotFoundException e) {
				if (Log.isLoggable("ApkFileLoader", Log.DEBUG)) {
					Log.d("ApkFileLoader", "Failed to open file", e);
				}
				callback.onLoadFailed(e);
				return;
			}
			
			callback.onDataReady(loadedData);
		}
		
		@Override
		public void cleanup() {
			// Null when loadData failed or never ran, so nothing is closed; an IOException from
			// close is dropped.
			if (loadedData != null) {
				try {
					dataOpener.close(loadedData);
				} catch (IOException e) {
					
				}
			}
		}
		
		/**
		 * loadData finishes before it returns, so cancel has no pending work to stop.
		 */
		@Override
		public void cancel() {
			// Do nothing.
		}
		
		
		@Override
		@NonNull
		public Class<Data> getDataClass() {
			return dataOpener.getDataClass();
		}
		
		@Override
		@NonNull
		public DataSource getDataSource() {
			return DataSource.LOCAL;
		}
	}
	
	/**
	 * Allows opening and closing of some datatype based on an apk path.
	 *
	 * @param <Data> The datatype of the data retrieved for the apk.
	 */
	public interface ApkDataOpener<Data> {
		Data openData(ApkFileModel file) throws FileNotFoundException;
		
		void close(Data data) throws IOException;
		
		Class<Data> getDataClass();
	}
	
	
}
