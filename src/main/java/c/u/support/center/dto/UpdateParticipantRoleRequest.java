/*
 * Request body carrying a participant's new role, which must not be blank.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class UpdateParticipantRoleRequest {
    private String role;
}
