/*
 * Request body carrying the optional description of a new chat.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class CreateChatRequest {
    private String description;
}
