/*
 * Checks the parsing rules of category data directly. Locations without coordinates or without a
 * category are dropped, and an unknown or null map type becomes STREET. A category without a
 * children array is a leaf, and information without a category is kept. CategoryFilter has two
 * modes: update(name, tree) keeps a category and its descendants for the map, while setQuery(name)
 * keeps one category for lists and a null query keeps everything.
 */
package se.evrivik.lib.mfr.category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest {

    /**
     * The type is written as raw JSON, so "null" yields a JSON null; the coordinates are appended
     * as given, and a null category leaves out the Category object entirely.
     */
    static String location(String name, String type, String coordinates, String category) {
        return "{\"Location\":{\"id\":\"" + name + "\",\"name\":\"" + name + "\",\"label\":\"L\",\"map_location_type\":" + type
                + coordinates + "}" + (category == null ? "" : ",\"Category\":{\"name\":\"" + category + "\",\"label\":\"C\"}") + "}";
    }

    /**
     * Renders each location as name:TYPE so a whole list compares as one string.
     */
    static List<String> names(List<Location> locations) {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getName() + ":" + location.getType());
        }
        return names;
    }

    @Test
    public void locationsWithoutCoordinatesOrCategoryAreSkippedAndTheTypeDefaultsToStreet() {
        // The longitude is a string and the latitude a number; both must parse, as the 18.06 check
        // below shows.
        String coordinates = ",\"geo_latitude\":59.33,\"geo_longitude\":\"18.06\"";
        List<Location> parsed = Location.getStore().parseList("{\"locations\":["
                + location("a", "\"geo\"", coordinates, "food") + ","
                + location("b", "\"boat\"", coordinates, "food") + ","
                + location("c", "null", coordinates, "food") + ","
                + location("d", "\"geo\"", ",\"geo_latitude\":59.33", "food") + ","
                + location("e", "\"geo\"", coordinates, null) + "]}");
        // a keeps GEO, b's unknown boat and c's null become STREET, d lacks a longitude and e
        // lacks a category, so both are dropped.
        assertEquals("[a:GEO, b:STREET, c:STREET]", names(parsed).toString());
        assertEquals(18.06, parsed.get(0).getLongitude(), 0);
    }

    @Test
    public void aCategoryWithoutChildrenIsALeafAndInformationWithoutACategoryIsKept() {
        // parks has no children key at all, yet parses as a child with an empty set of children,
        // hence a leaf.
        List<Category> tree = Category.getStore().parseList("{\"categories\":[{\"Category\":{\"id\":\"1\","
                + "\"name\":\"root\",\"label\":\"All\"},\"children\":[{\"Category\":{\"id\":\"4\",\"name\":\"parks\","
                + "\"label\":\"Parks\"}}]}]}");
        assertEquals("parks", tree.get(0).getChildren().get(0).getName());
        assertTrue(tree.get(0).getChildren().get(0).isLeaf());

        // Unlike a location, information with no Category object is kept.
        List<Information> information = Information.getParser().parseList("{\"information\":[{\"Information\":"
                + "{\"id\":\"10\",\"title\":\"Parking\",\"text\":\"Free after six\"}}]}");
        assertEquals("Parking", information.get(0).getTitle());
    }

    @Test
    public void theMapsFilterTakesTheCategoryAndItsDescendantsTheListsTheCategoryOnly() {
        List<Category> tree = Category.getStore().parseList(CategoriesTest.TREE);
        List<Location> all = Location.getStore().parseList("{\"locations\":["
                + location("inRoot", "\"geo\"", ",\"geo_latitude\":1,\"geo_longitude\":1", "root") + ","
                + location("inShops", "\"geo\"", ",\"geo_latitude\":1,\"geo_longitude\":1", "shops") + ","
                + location("inFood", "\"geo\"", ",\"geo_latitude\":1,\"geo_longitude\":1", "food") + ","
                + location("inParks", "\"geo\"", ",\"geo_latitude\":1,\"geo_longitude\":1", "parks") + ","
                + location("elsewhere", "\"geo\"", ",\"geo_latitude\":1,\"geo_longitude\":1", "other") + "]}");

        // The map mode needs the tree to find descendants.
        CategoryFilter<Location> map = new CategoryFilter<>();
        map.update("shops", tree);
        List<Location> shown = new ArrayList<>(all);
        map.filter(shown);
        // food lies under shops, so inFood is kept; inRoot (an ancestor) and inParks (not under
        // shops) are dropped, and input order is kept.
        assertEquals("[inShops:GEO, inFood:GEO]", names(shown).toString());

        map.update("root", tree);
        shown = new ArrayList<>(all);
        map.filter(shown);
        // Four of five: only other lies outside root's tree.
        assertEquals(4, shown.size());

        // The list mode compares the category name only, with no tree, so descendants like food do
        // not match.
        CategoryFilter<Location> list = new CategoryFilter<>();
        list.setQuery("shops");
        shown = new ArrayList<>(all);
        list.filter(shown);
        assertEquals("[inShops:GEO]", names(shown).toString());

        // A null query turns filtering off and all five stay.
        list.setQuery(null);
        shown = new ArrayList<>(all);
        list.filter(shown);
        assertEquals(5, shown.size());
    }
}
