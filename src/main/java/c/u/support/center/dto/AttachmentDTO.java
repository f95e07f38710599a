/*
 * Attachment metadata carried on messages: URL, name, size and content type.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class AttachmentDTO {
    private String url;
    private String name;
    private Long size;
    private String contentType;
}
