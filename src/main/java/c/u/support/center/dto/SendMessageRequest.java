/*
 * Request body for sending a message; it needs content or attachments.
 */
package c.u.support.center.dto;

import java.util.List;

import lombok.Data;

@Data
public class SendMessageRequest {
    private String content;
    private String messageType;
    private List<AttachmentDTO> attachments;
}
