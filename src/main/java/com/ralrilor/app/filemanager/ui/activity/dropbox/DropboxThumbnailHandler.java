package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

/**
 * Custom Picasso Request Handler to download Dropbox image thumbnails.
 */
public class DropboxThumbnailHandler extends RequestHandler {

    private final DbxClientV2 client;

    public static Uri buildUri(String dropboxPath) {
        return new Uri.Builder()
                .scheme("dropbox")
                .authority("dropbox")
                .path(dropboxPath).build();
    }

    public DropboxThumbnailHandler(DbxClientV2 client) {
        this.client = client;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        // Both scheme and host must be "dropbox"; any other URI is left to Picasso's other
        // handlers.
        return "dropbox".equals(request.uri.getScheme())
                && "dropbox".equals(request.uri.getHost());
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> result =
                    client.files().getThumbnailBuilder(request.uri.getPath())
                            .withFormat(ThumbnailFormat.JPEG)
                            .withSize(ThumbnailSize.W1024H768)
                            .start();

            return new RequestHandler.Result(Okio.source(result.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException ex) {
            // load may only throw IOException, so the DbxException is wrapped and kept as the
            // cause.
            throw new IOException(ex);
        }
    }
}
