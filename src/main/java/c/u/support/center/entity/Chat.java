package c.u.support.center.entity;

import c.u.support.center.common.LongListJsonConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

// 聊天实体类：存储聊天信息
@Entity    // 这行告诉系统：这个类要变成数据库中的一个表
@Table(name = "tbl_chats")    // 告诉我们的表名是 tbl_chats
@Data    // 告诉系统自动帮我们写：get方法、set方法、toString方法等
public class Chat {
    // === 基本信息 ===
    @Id    // 告诉系统：这个字段是主键，像身份证号一样唯一
    @GeneratedValue(strategy = GenerationType.IDENTITY)    // 让数据库自动生成数字
    private Long id;    // 聊天的唯一编号（1,2,3,4...）
    
    /**
     * The unique flag becomes a database constraint only when the schema is built from these
     * annotations, and a duplicate number then fails on insert. Null is still allowed here.
     */
    @Column(name = "chat_number", unique = true)    // 告诉系统：数据库中这个字段的名字是"chat_number"
    private String chatNumber;    // 聊天编号，是唯一的
    
    /**
     * Must be set before the first save, or the insert fails on this not-null column.
     */
    @Column(name = "initiator_id", nullable = false)    // nullable = false 表示这个字段不能为空
    private Long initiatorId;    // 发起聊天的用户ID
    
    // === 聊天状态管理 ===
    @Column(nullable = false)
    private String status = "OPEN";    // 聊天状态：默认OPEN
    
    /**
     * As a primitive boolean this can never be null, so a new chat starts as false.
     */
    @Column(name = "expert_involved", nullable = false)
    private boolean expertInvolved = false;    // 是否有专家参与
    
    /**
     * The whole list is kept as one text value in this column through the converter, and it starts
     * empty rather than null on a new object.
     */
    @Column(name = "expert_ids")
    @Convert(converter = LongListJsonConverter.class)    // 使用转换器，把List<Long>转换成JSON字符串存储
    private List<Long> expertIds = new ArrayList<>();    // 参与对话的专家ID列表
    
    // === AI机器人相关字段 ===
    @Column(name = "bot_session_id")
    private String botSessionId;    // AI机器人的会话ID
    
    /**
     * The "idle" default only covers chats built in Java. A row loaded from the table keeps its
     * stored value.
     */
    @Column(name = "bot_generation_state")
    private String botGenerationState = "idle";    // AI回复生成状态，默认idle(空闲)
    
    @Column(name = "bot_last_generation_at")
    private LocalDateTime botLastGenerationAt;    // AI最后一次生成回复的时间
    
    // === 消息摘要字段 ===
    @Column(name = "first_message_content")
    private String firstMessageContent;    // 第一条消息的内容
    
    @Column(name = "first_message_sender")
    private String firstMessageSender;    // 第一条消息的发送者
    
    @Column(name = "first_message_time")
    private LocalDateTime firstMessageTime;    // 第一条消息的发送时间
    
    @Column(name = "last_message")
    private String lastMessage;    // 最后一条消息的内容
    
    @Column(name = "last_message_sender")
    private String lastMessageSender;    // 最后一条消息的发送者
    
    @Column(name = "last_message_time")
    private LocalDateTime lastMessageTime;    // 最后一条消息的发送时间
    
    // === 时间戳 ===（记录创建和更新时间）
    @Column(name = "created_at")
    private LocalDateTime createdAt;    // 聊天创建时间
    
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;    // 最后更新时间，每次更新记录时都会更新
    
    // === 自动化方法 ===（系统自动调用，不需要手动调用）
    @PrePersist    // 这告诉系统：在保存新聊天到数据库之前，自动执行这个方法
    protected void onCreate() {
        // Two separate now() calls are made, so createdAt and updatedAt on a new row can differ by
        // a few microseconds.
        createdAt = LocalDateTime.now();    // 设置创建时间为当前时间
        updatedAt = LocalDateTime.now();    // 设置更新时间为当前时间
    }
    
    /**
     * Runs only when the persistence provider writes changes to an existing row, not on each
     * setter call.
     */
    @PreUpdate    // 在更新聊天之前自动执行
    protected void onUpdate() {
        // createdAt is left alone here, so it keeps the value from the first save.
        updatedAt = LocalDateTime.now();    // 更新时间设为现在
    }
}
