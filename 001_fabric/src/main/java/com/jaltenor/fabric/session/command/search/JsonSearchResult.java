/*
 * Turns a search result into a one-row, one-column table named json, typed String, whose single
 * cell is the result's asJson text; closing the table closes the wrapped result.
 */
package com.jaltenor.fabric.session.command.search;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.search.response.SearchResult;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class JsonSearchResult implements FabricResult {
    private final SearchResult searchResult;

    public JsonSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    @Override
    public String[] columns() {
        return new String[]{"json"};
    }

    @Override
    public Type[] types() {
        return new Type[]{String.class};
    }

    @Override
    public Iterator<Object[]> iterator() {
        // The list is rebuilt on each iterator call, so asJson runs again every time the table is
        // iterated.
        List<Object[]> l = new ArrayList<>();
        l.add(new Object[]{searchResult.asJson()});
        return l.iterator();
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(searchResult);
    }
}
