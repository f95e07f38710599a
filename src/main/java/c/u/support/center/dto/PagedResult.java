/*
 * One page of items, plus the total count before paging and the limit and offset that were
 * requested.
 */
package c.u.support.center.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagedResult<T> {
    private List<T> items;
    private long total;
    private int limit;
    private int offset;
}
