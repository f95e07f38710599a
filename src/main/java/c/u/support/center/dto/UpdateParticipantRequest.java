/*
 * Request body for updating the current user; blank fields keep their old values.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class UpdateParticipantRequest {
    private String email;
    private String name;
}
