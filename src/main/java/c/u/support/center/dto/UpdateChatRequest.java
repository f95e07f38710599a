/*
 * Request body carrying the new chat status, which must not be blank.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class UpdateChatRequest {
    private String status;
}
