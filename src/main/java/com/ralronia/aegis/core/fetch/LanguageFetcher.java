package com.ralronia.aegis.core.fetch;

import android.content.Context;

import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.core.network.DictionaryProvider;

/**
 * Downloads one language's dictionary and, when that succeeds, makes it the saved language.
 */
public final class LanguageFetcher {

    public String tag = "LanguageFetcher";

    public Context context;

    public LanguageInfo language;
    
    public LanguageFetcher(Context context) {
        this.context = context;
    }

    /**
     * This method is invoked when fetch() succeeds
     *
     * @param response response from the network
     */
    public void storeLanguage(Context context, String response) {
        // language is the one passed to the most recent fetch(), so a second fetch before the
        // first returns stores the first response under the second locale.
        DictionaryProvider.getInstance(context).loadDictionary(context, response, language.getLocale());
        DictionaryProvider.getInstance(context).loadDirection(context, response);
        // The language is saved only after both dictionary and text direction are loaded from the
        // response.
        AegisPrefs.getInstance(context).saveLanguage(language);
    }

    /**
     * Only a successful timed result is acted on; retries and errors are ignored, so a failed
     * fetch leaves the previous language in place.
     */
    public DataFetcher.ResultListener listener = new DataFetcher.ResultListener() {
        @Override
        public void onResult(Object requestTag, int statusCode, String response) {

        }

        @Override
        public void onResultWithTime(Object requestTag, int statusCode, String response, long timeTaken, String url) {
            storeLanguage(context, response);
        }

        @Override
        public void onError(Object requestTag, int statusCode, String response, Throwable error, String url) {
        }
    };

    /**
     * Fetches the data of the given language.
     *
     * @param language language to fetch
     */
    public void fetch(LanguageInfo language) {
        this.language = language;
        String url = "https://meta.videoplatform.example/api/meta/language/" + language.getCode();
        // A new DataFetcher, and so a new thread, is created for every language fetch;
        // quitSafely lets the posted fetch finish before the thread stops.
        DataFetcher fetcher = new DataFetcher(context);
        fetcher.request(url, DataFetcher.HttpMethod.GET, "LanguageFetcher", listener);
        fetcher.thread.quitSafely();
    }
}
