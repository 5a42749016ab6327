/*
 * Keeps one shared in-memory list of items per data class, filled by a background task that the
 * JSON or XML subclass starts from a URI. startLoad records the URI and sets the loading flag,
 * startTask hands the shared ProviderCallback to the task, and that callback merges the results
 * into data, clears loading and notifies waiting listeners. Listeners added while loading wait for
 * that callback; others get the current list immediately. Only one load runs at a time, and only
 * for one URI.
 */
package se.evrivik.lib.common.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.json.JsonLoader;
import se.evrivik.lib.common.xml.XmlDataFactory;
import se.evrivik.lib.common.xml.XmlLoader;

public abstract class DataProvider<T>
{
    /**
     * Registry keyed by data class: each class gets one provider, and later getOrCreate calls
     * reuse it, ignoring their factory and listener arguments.
     */
    private static final HashMap<Class<?>, DataProvider<?>> instances = new HashMap<Class<?>, DataProvider<?>>();

    protected final Context context;

    protected final List<T> data;

    /**
     * Collects results within one load before they are merged into data; startLoad clears it.
     */
    protected final List<T> pending;

    protected final Class<? extends T> dataClass;

    protected final HttpRequestListener httpListener;

    protected final LoaderListener<T> loaderCallback;

    protected final List<LoaderListener<T>> listeners;

    protected Uri uri;

    protected boolean loading;

    /**
     * When true, mergeData keeps the existing list instead of clearing it first; load passes
     * false, and cancel sets it to true.
     */
    protected boolean refresh;

    protected AsyncTask<?, ?, ?> currentTask;

    protected DataProvider(Context context, Class<? extends T> dataClass, HttpRequestListener httpRequestListener)
    {
        this.listeners = new ArrayList<LoaderListener<T>>();
        this.data = new ArrayList<T>();
        this.pending = new ArrayList<T>();
        this.context = context;
        this.dataClass = dataClass;
        this.httpListener = httpRequestListener;
        // One callback per provider is handed to every task, so all loads report through the same
        // merge and notification logic.
        this.loaderCallback = createCallback();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> DataProvider<T> getOrCreate(Context ctx, Class<? extends T> dataClass,
            DataFactory<T> factory, HttpRequestListener httpRequestListener)
    {
        DataProvider<T> loader = (DataProvider<T>) instances.get(dataClass);
        if(loader == null){
            // The factory's type decides between the JSON and the XML loader; any other factory
            // type is rejected.
            if(factory instanceof JsonDataFactory)
                loader = new JsonLoader<T>(ctx, dataClass, (JsonDataFactory<T>) factory, httpRequestListener);
            else if(factory instanceof XmlDataFactory)
                loader = new XmlLoader<T>(ctx, dataClass, (XmlDataFactory<T>) factory, httpRequestListener);
            else
                throw new IllegalArgumentException("Unknown data factory type: " + factory.getClass().getName());

            instances.put(dataClass, loader);
        }

        return loader;
    }
    
    private LoaderListener<T> createCallback()
    {
        return new ProviderCallback(this);
    }

    public List<T> getData()
    {
        return data;
    }

    public Uri getUri()
    {
        return uri;
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void load(Uri uri, LoadListener callback)
    {
        startLoad(uri, callback, false);
    }

    public void cancel(){
        if(currentTask != null){
            currentTask.cancel(true);
            currentTask = null;
        }
        refresh = true;
        // Reports an empty result through the normal callback so waiting listeners are released
        // and loading is cleared; refresh is set first so mergeData does not clear the current
        // list.
        loaderCallback.onLoaded(new ArrayList<T>());
        loading = false;
    }

    public void addListener(LoaderListener<T> l)
    {
        // While a load runs the listener is queued for ProviderCallback; otherwise it is called at
        // once with the current data and never queued.
        if(loading)
            listeners.add(l);
        else
            l.onLoaded(data);
    }

    public void removeListener(LoaderListener<T> l)
    {
        listeners.remove(l);
    }

    @SuppressWarnings("unchecked")
    public T findById(String id)
    {
        for(T d : data){
            // Items that are not Identifiable are skipped, and the first matching id wins.
            if(d instanceof Identifiable && ((Identifiable)d).getId().equals(id))
                return d;
        }

        return null;
    }

    /**
     * Matching ids reuse the existing instance, copying the new fields into it so references held
     * elsewhere stay current. Example: data holds A (id 1); incoming [A2 (id 1), B (id 2)] gives
     * next [A updated from A2, B]. Without refresh the list is cleared and becomes next; with
     * refresh next is added only when the list is already empty.
     */
    protected void mergeData(List<T> data){
        final List<T> next = new ArrayList<T>();

        for(T d : data){
            if(d instanceof Identifiable){
                final T other = findById(((Identifiable)d).getId());
                if(other != null){
                    ((Identifiable)other).copyFrom(d);
                    next.add(other);
                }
                else
                    next.add(d);
            }
            else {
                next.add(d);
            }
        }

        if(!refresh)
            this.data.clear();
        if(this.data.isEmpty()) this.data.addAll(next);
    }

    @SuppressWarnings("rawtypes")
    protected abstract AsyncTask<?, ?, ?> startTask(Uri uri, LoaderListener<T> callback,
            final HttpRequestListener httpListener, LoadListener loadListener);

    protected void startLoad(Uri uri, final LoadListener callback, boolean refresh){
        // While loading, a repeat request for the same URI is dropped, and a request for a
        // different URI throws.
        if(uri == null)
            throw new NullPointerException("Invalid URI: null");

        if (isLoading()){
            if (!uri.equals(this.uri))
                throw new IllegalStateException("Cannot change URI while loading; old: "
                        + this.uri + ", new: " + uri);

            return;
        }

        this.uri = uri;
        this.refresh = refresh;
        loading = true;
        // Results left from an earlier load must not be merged into this one.
        pending.clear();

        // Kept so cancel can stop the running task.
        currentTask = startTask(uri, loaderCallback, httpListener, callback);
    }
}
