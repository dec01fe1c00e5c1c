/*
 * Media3 data source that reads http and https URIs through a DefaultHttpDataSource and every
 * other URI, including one with no scheme, through a FileDataSource. open records the URI's
 * scheme, and read, getUri and close route on that stored scheme, so open must come first; before
 * it the scheme is null and calls go to the file source.
 */
package com.ralronia.aegis.core.network;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;

public class SchemeRoutingDataSource extends BaseDataSource{
    public String scheme;

    public DefaultHttpDataSource httpSource;
    public FileDataSource fileSource;

    public SchemeRoutingDataSource(String userAgent) {
        // false tells BaseDataSource that this is not a network source.
        super(false);
        httpSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource();
        fileSource = new FileDataSource.Factory().createDataSource();
    }
    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        // Stored for the later read, getUri and close calls; a later open replaces it and sends
        // all following calls to the matching source.
        scheme = dataSpec.uri.getScheme();

        return ("http".equals(scheme) || "https".equals(scheme))?
                httpSource.open(dataSpec) :
                fileSource.open(dataSpec);
    }

    @Override
    public void close() throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        if ("http".equals(scheme) || "https".equals(scheme)) {
            httpSource.close();
        } else {
            fileSource.close();
        }
    }

    @Override
    public Uri getUri() {
        return ("http".equals(scheme) || "https".equals(scheme)) ?
                httpSource.getUri():
                fileSource.getUri();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return httpSource.read(buffer, offset, length);
        } else {
            return fileSource.read(buffer, offset, length);
        }
    }

    public static final class RoutingDataSourceFactory implements DataSource.Factory {

        public String url;

        /**
         * The value stored here is passed as the HTTP user agent to every source this factory
         * creates.
         */
        public RoutingDataSourceFactory setUrl(String userAgent) {
            this.url = userAgent;
            return this;
        }

        @Override
        public SchemeRoutingDataSource createDataSource() {
            return new SchemeRoutingDataSource(url);
        }
    }
}
