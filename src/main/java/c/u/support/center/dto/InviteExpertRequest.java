/*
 * Carries only the id of the expert to invite; Lombok's @Data supplies its accessors.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class InviteExpertRequest {
    private Long expertId;
}
