/*
 * Orders survey pages by page number. For example, pages 3 and 5 compare as -2 when ascending and
 * 2 when descending.
 */
package se.evrivik.lib.esmaker;

import java.util.Comparator;

final class PageOrderComparator implements Comparator<SurveyPage> {
    final boolean ascending;
    PageOrderComparator(boolean ascending){
        this.ascending = ascending;
    }

    @Override
    public int compare(SurveyPage pageA, SurveyPage pageB) {
        int result = pageA.getPageNumber() - pageB.getPageNumber();
        return ascending ? result : -result;
    }
}
