/*
 * JPA entity for one chat message, stored in tbl_messages. It links to its chat and its sender
 * through plain ID columns, not mapped relations. Attachments are stored as JSON text through a
 * converter, and the creation time is stamped when the row is first inserted. Code that reads
 * createdAt right after save relies on that insert hook having run.
 */
package c.u.support.center.entity;

import c.u.support.center.common.AttachmentListJsonConverter;
import c.u.support.center.dto.AttachmentDTO;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

// 消息实体类：会话中的一条消息
@Entity
@Table(name = "tbl_messages")
@Data
public class Message {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "chat_id", nullable = false)
    private Long chatId;

    @Column(name = "sender_id", nullable = false)
    private Long senderId;

    /**
     * Content can be null for a message that has only attachments; MessageService rejects a
     * message only when it has neither content nor attachments.
     */
    @Column(length = 65535)
    private String content;

    @Column(name = "message_type", nullable = false)
    private String messageType;    // 消息类型，默认 text

    @Column(length = 65535)
    @Convert(converter = AttachmentListJsonConverter.class)
    private List<AttachmentDTO> attachments;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        createdAt = LocalDateTime.now();
    }
}
