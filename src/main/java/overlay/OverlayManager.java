/*
 * Collects BaseFilterRender filters in the order they are added. getFilters returns the live list,
 * not a copy, so callers that change it change the manager's state too.
 */
package overlay;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the overlay filters put on the stream, in the order they were added.
 */
public class OverlayManager {
    private final List<BaseFilterRender> filters = new ArrayList<>();

    public void addFilter(BaseFilterRender filter) {
        // Duplicates are allowed; the same filter added twice appears twice.
        filters.add(filter);
    }

    public List<BaseFilterRender> getFilters() {
        return filters;
    }
}
