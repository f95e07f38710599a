/*
 * Chat summary returned after a chat is created, including the initiator ID and the expert IDs.
 */
package c.u.support.center.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ChatDTO {
    private Long id;
    private String chatNumber;
    private Long initiatorId;
    private String status;
    private boolean expertInvolved;
    private List<Long> expertIds;
    private LocalDateTime createdAt;
}
