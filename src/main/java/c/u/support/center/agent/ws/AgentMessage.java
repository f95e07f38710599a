/*
 * Carries one JSON message between the broker and an agent: a type string, an ID that defaults to
 * a fresh random UUID for each new instance, the chat ID under the JSON key chat_id, and a
 * free-form payload. Unknown incoming JSON fields are ignored when reading.
 */
package c.u.support.center.agent.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Data;

/**
 * Broker 与 Agent 之间的消息信封。
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentMessage {

    /** 事件类型，见 AgentEventType。 */
    private String type;

    /** 消息 ID，Broker 发出的每条消息生成新的 UUID。 */
    private String id = UUID.randomUUID().toString();

    /** 所属会话 ID。 */
    @JsonProperty("chat_id")
    private Long chatId;

    /** 消息内容（JSON 对象）。 */
    private Object payload;

    public AgentMessage() {
    }

    public AgentMessage(String type) {
        this.type = type;
    }

    public AgentMessage(String type, Long chatId) {
        this.type = type;
        this.chatId = chatId;
    }
}
