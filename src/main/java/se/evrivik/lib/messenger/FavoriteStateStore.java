/*
 * Keeps a per-plugin favourite state, stored by enum name in the application's preferences, and
 * derives from it whether a plugin is favourite or hidden. A plugin excluded from favourites
 * counts as neither favourite nor hidden. For Default, the answer comes from the plugin's own
 * favourite-by-default flag.
 */
package se.evrivik.lib.messenger;

import android.content.Context;

import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Хранение состояния избранного для плагинов
 *
 * @see Plugin
 */

public class FavoriteStateStore
{
  private final PrefixedPreferences prefs;

  public FavoriteStateStore(final Context context) {
    // The application context must be an MfrApplication, or this cast throws ClassCastException.
    this.prefs = ((MfrApplication) context.getApplicationContext()).getPreferences();
  }

  /**
   * The key is a fixed prefix plus the plugin id, so plugins with equal ids share one state.
   */
  private String getKey(final Plugin plugin) {
    return "se.evrivik.lib.mfr.ServiceFavState." + plugin.getId();
  }

  public FavoriteState getState(final Plugin plugin) {
    // A missing key returns null, which fromName maps to Default.
    final String val = prefs.getString(getKey(plugin), null);
    return FavoriteState.fromName(val);
  }

  /**
   * Показывается ли Плагин?
   *
   * @param plugin Плагин
   * @return true, если не скрыт
   */
  public boolean isShown(Plugin plugin) {
    return !isHidden(plugin);
  }

  /**
   * A plugin is hidden if it is Discarded, or if it is Default and not favourite by default. For
   * example, an untouched plugin that is not favourite by default is hidden.
   */
  public boolean isHidden(Plugin plugin) {
    if (plugin.isExcludedFromFavorites()) {
      return false;
    }
    final FavoriteState favoriteState = getState(plugin);
    switch (favoriteState) {
      case Favorite:
        return false;
      case Discarded:
        return true;
      case Default:
        return !plugin.isFavoriteByDefault();
      default:
        return false;
    }
  }

  /**
   * Сервис входит в избранное?
   *
   * @param plugin Проверяемый сервис
   * @return true, если сервис является избранным
   */
  public boolean isFavorite(final Plugin plugin) {
    // For plugins that are not excluded, isFavorite is the exact opposite of isHidden. An excluded
    // plugin gets false from both methods.
    if (plugin.isExcludedFromFavorites()) {
      return false;
    }
    final FavoriteState favoriteState = getState(plugin);
    switch (favoriteState) {
      case Default:
        return plugin.isFavoriteByDefault();
      case Favorite:
        return true;
      case Discarded:
        return false;
      default:
        return false;
    }

  }

  public void setState(final FavoriteState state, final Plugin plugin) {
    final String key = getKey(plugin);
    // Default is stored as its name rather than by removing the key; either way it reads back as
    // Default.
    prefs.putString(key, state.name());
  }

  public enum FavoriteState
  {
    // Всегда в списке
    Favorite,
    // Исключить из списка
    Discarded,
    // по умолчанию
    Default;

    /**
     * Names match case-insensitively, so "favorite" gives Favorite, while null or unknown text
     * gives Default.
     */
    public static FavoriteState fromName(String val) {
      for (FavoriteState fid : values()) {
        if (fid.name().equalsIgnoreCase(val)) {
          return fid;
        }
      }
      return Default;
    }
  }
}
