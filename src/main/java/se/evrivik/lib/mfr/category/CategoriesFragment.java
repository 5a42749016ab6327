/*
 * Shows a drill-down list of categories loaded from a server and launches a plugin when the user
 * taps a category with no children. onCreate takes the category name and launch URI template from
 * the arguments, or from the plugin's defaults, and gets a shared DataProvider. onResume shows
 * whatever data the provider already holds and then asks it to load from cache or server;
 * CategoryLoadCallback passes the results to showCategories. Depth is kept as a stack of category
 * names: CategoryClickListener pushes a name when a parent is tapped, goBack pops one, and the
 * stack is saved in the instance state and restored in onCreateView. showCategories picks the
 * category whose name is on top of the stack, or the first root when the stack is empty, and
 * showCategory fills the list and tells the host whether a back step exists.
 */
package se.evrivik.lib.mfr.category;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.NavigationListener;
import se.evrivik.lib.messenger.PluginLoader;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.CategoriesPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

public class CategoriesFragment extends PluginFragment<CategoriesPlugin> {

  /**
   * Bundle key for the stack of category names, so the drill-down depth survives recreation of the
   * fragment.
   */
  private static final String KEY_CATEGORY_STACK = "se.evrivik.lib.mfr.category.CategoriesFragment.CategoryStack";
  CategoryAdapter adapter;
  @SuppressWarnings("FieldCanBeLocal")
  private MfrApplication settings;
  private String launchUri;
  private Uri categoryUri;
  private CompanyHeaderConnection repository;
  @SuppressWarnings("FieldCanBeLocal")
  private DataProvider<Category> loader;
  private LoaderListener<Category> loadCallback;
  private TextView titleView;
  TextView emptyView;
  private ListView listView;
  /**
   * Names of the categories the user has entered, with the deepest on top; an empty stack means
   * the first root category is shown. It is package-visible because CategoryClickListener pushes
   * onto it directly.
   */
  final Stack<String> categoryStack = new Stack<>();

  private CategoryAdapter createAdapter() {
    return new CategoryAdapter(getActivity(), R.layout.category_list_item);
  }

  private AdapterView.OnItemClickListener createItemClickListener() {
    return new CategoryClickListener(this);
  }

  private void reload() {

    // Cached data is shown first so the list is filled while the load runs; the load result then
    // redraws the list.
    showCurrent();
    loadCategories();
  }

  private void showCurrent() {
    showCategories(loader.getData());
  }

  private void loadCategories() {

    // This text appears through the list's empty view until CategoryLoadCallback replaces it with
    // the no-categories text.
    emptyView.setText(R.string.categories_loading);
    // Asks for cached data or a server fetch of categoryUri; results arrive through the callback
    // registered on the next line.
    loader.load(categoryUri, LoadListener.CacheOrServer);
    loader.addListener(getLoadCallback());
  }

  private void initLoader() {
    // initRepository must run before this, because repository is passed to the provider here;
    // items are parsed by the shared parser from Category.getStore().
    loader = DataProvider.getOrCreate(getActivity().getApplicationContext(), Category.class, Category.getStore(), repository);
  }

  private void initRepository() {
    repository = settings.getWebSettings();
  }

  protected LoaderListener<Category> getLoadCallback() {

    // Creates the callback lazily, so every loadCategories call registers the same listener
    // instance.
    if (loadCallback == null) {
      loadCallback = new CategoryLoadCallback(this);
    }
    return loadCallback;
  }

  @Override
  public void onResume() {

    super.onResume();
    // loader stays null when onCreate found no plugin and skipped setup; without this return,
    // reload would throw a NullPointerException on loader.getData().
    if (loader == null) {
      return;
    }
    reload();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // The Stack is copied into an ArrayList because the Bundle stores ArrayList<String>; Stack
    // iterates from bottom to top, so addAll in onCreateView rebuilds the same order.
    outState.putStringArrayList(KEY_CATEGORY_STACK, new ArrayList<>(categoryStack));
  }

  /**
   * Pops one level and redraws from the loader's current data. For example, the stack [Shops,
   * Food] becomes [Shops], and the children of Shops are shown. At the root it returns false, so
   * the host handles Back itself.
   */
  public boolean goBack() {

    if (categoryStack.isEmpty()) {
      return false;
    }
    categoryStack.pop();
    showCurrent();
    return true;
  }

  @Override
  public boolean onBackPressed() {
    return goBack();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    CategoriesPlugin plugin = getPlugin();

    if (plugin == null) {
      // With no plugin nothing is set up, so loader, adapter and categoryUri stay null; onResume
      // relies on this.
      popBackStackIfNeeded();
    } else {
      // getArguments() must not be null here; argument values take precedence over the plugin's
      // defaults.
      String categoryName = getArguments().getString("category_name");

      if (categoryName == null) {
        categoryName = plugin.getCategoryQuery();
      }
      launchUri = getArguments().getString("launch_uri");
      if (launchUri == null) {
        launchUri = plugin.getLaunchUri();
      }

      settings = (MfrApplication) getActivity().getApplication();

      initRepository();
      initLoader();
      adapter = createAdapter();

      // An empty name is used instead of null, because the string format would otherwise put the
      // text "null" into the URL.
      if (categoryName == null) {
        categoryName = "";
      }
      categoryUri = Uri.parse(getString(R.string.mfr_category_load_url_fmt,
        settings.getServerHost(), settings.getClientId(), categoryName));
    }
  }

  /**
   * Replaces the list contents with the children of the given category and sets the title to its
   * label; null clears both. This must run after the stack is updated, because the host is told
   * Back when the stack has entries and Default at the root.
   */
  void showCategory(final Category category) {

    adapter.clear();

    if (category == null) {
      titleView.setText("");
    } else {
      titleView.setText(category.getLabel());

      for (final Category child : category.getChildren()) {
        adapter.add(child);
      }
    }


    adapter.notifyDataSetChanged();

    if (getHostListener() != null) {
      getHostListener()
        .onNavigate(categoryStack.isEmpty() ? NavigationListener.NavigationTarget.Default
          : NavigationListener.NavigationTarget.Back);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.category_list_fragment, container, false);

    titleView = rootView.findViewById(MfrViewIds.mfr_categories_title);
    emptyView = rootView.findViewById(MfrViewIds.empty_label);
    listView = rootView.findViewById(MfrViewIds.mfr_categories_list);

    listView.setEmptyView(emptyView);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(createItemClickListener());

    // Restores the stack saved in onSaveInstanceState. onCreateView runs before onResume, so the
    // first showCurrent already opens the saved depth.
    if (savedInstanceState != null) {
      final ArrayList<String> savedStack = savedInstanceState.getStringArrayList(KEY_CATEGORY_STACK);

      if (savedStack != null) {
        categoryStack.addAll(savedStack);
      }
    }

    return rootView;
  }

  /**
   * Picks the category to show. For example, with an empty stack and the result [Shops, Food], the
   * name "Shops" is used and its children are listed. With "Bakery" on top of the stack, the whole
   * tree is searched for that name. With an empty result and an empty stack, the name is null,
   * nothing matches, and the list and title are cleared.
   */
  void showCategories(final List<Category> result) {

    String categoryName;

    if (!categoryStack.isEmpty()) {
      categoryName = categoryStack.peek();
    } else {
      if (result.isEmpty()) {
        categoryName = null;
      } else {
        categoryName = result.listIterator().next().getName();
      }
    }

    final Category category = findCategory(result, categoryName);

    showCategory(category);
  }

  /**
   * A depth-first, pre-order search, so when names repeat the first one reached wins; it returns
   * null when no category's name equals categoryName, which includes a null categoryName.
   */
  private Category findCategory(final List<Category> categories, final String categoryName) {

    for (final Category category : categories) {

      if (category.getName().equals(categoryName)) {
        return category;
      }

      if (!category.isLeaf()) {
        final Category result = findCategory(category.getChildren(), categoryName);
        if (result != null) {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * Does nothing when there is no launch URI template. Otherwise the encoded name and label are
   * put into the template, the plugin registered for the resulting URI is looked up, and it is
   * launched with the URI's parameters copied into a Bundle; when no plugin matches, only an error
   * is logged.
   */
  void openCategory(final Category category) {

    if (launchUri != null) {
      final HashMap<String, String> tokens = new HashMap<>();

      tokens.put("CATEGORY_NAME", Uri.encode(category.getName()));
      tokens.put("CATEGORY_LABEL", Uri.encode(category.getLabel()));

      final Uri uri = Uri.parse(shared.lib.util.core.CommonUtils.expandTokens(launchUri, tokens));
      final Plugin plugin = settings.getPluginByUri(uri);

      if (plugin == null) {
        Logger.error("Plugin not found for launch URI: " + uri);
      } else {
        final Bundle params = new Bundle();

        PluginLoader.copyUriParams(uri, params);
        StatsEvents.startPluginUri(plugin.getId(), "category_browser", uri);
        settings.getPluginRegistry().launch(plugin, params);
      }
    }
  }

  /**
   * Binds each row's label and shows the sub-category indicator; a recycled convertView is reused,
   * and a new row is inflated only when none is given.
   */
  class CategoryAdapter extends ArrayAdapter<Category> {

    private final int layoutId;

    CategoryAdapter(final Context context, final int layoutId) {
      super(context, layoutId, MfrViewIds.title);
      this.layoutId = layoutId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(layoutId, parent, false);
      }

      final Category category = getItem(position);

      View child;

      child = convertView.findViewById(MfrViewIds.label);
      if (child != null) {
        ((TextView) child).setText(category.getLabel());
      }
      child = convertView.findViewById(MfrViewIds.enter_sub_category);
      if (child != null) {
        // The indicator is visible only for categories with children, the same test
        // CategoryClickListener uses to decide between descending and launching.
        child.setVisibility(category.isLeaf() ? View.GONE : View.VISIBLE);
      }
      return convertView;
    }
  }
}
