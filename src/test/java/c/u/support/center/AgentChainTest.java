package c.u.support.center;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import c.u.support.center.agent.ws.AgentConnectionManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

class AgentChainTest extends BrokerTestSupport {

    @Autowired
    AgentConnectionManager connectionManager;

    final List<Agent> agents = new ArrayList<>();

    @AfterEach
    void disconnectAgents() throws Exception {
        for (Agent agent : agents) {
            agent.session.close();
        }
        await().until(() -> connectionManager.getAllConnections().isEmpty());
    }

    @Test
    void agentReplyIsStreamedAndSavedAsBotMessage() throws Exception {
        Agent agent = connect(0);
        long chatId = newChat("amy@example.com");
        try (Sse sse = new Sse("/api/v1/sse/chat/" + chatId + "?email=amy@example.com")) {
            sse.next("on_connect");
            call("POST", "/api/v1/chats/" + chatId + "/messages", "amy@example.com", Map.of("content", "打印机连不上"));
            sse.next("on_message");

            JsonNode request = agent.next();
            assertThat(request.path("type").asText()).isEqualTo("request");
            assertThat(request.path("chat_id").asLong()).isEqualTo(chatId);
            assertThat(request.path("payload").path("content").asText()).isEqualTo("打印机连不上");
            assertThat(request.path("payload").path("sender").path("email").asText()).isEqualTo("amy@example.com");

            agent.ack(request, true);
            assertThat(sse.next("on_agent_chunk").path("chunk").asText()).isEqualTo("机器人正在思考...");
            agent.chunk(request, 0, "请重启", false);
            agent.chunk(request, 1, "打印机", true);
            assertThat(sse.next("on_agent_chunk").path("chunk").asText()).isEqualTo("请重启");
            assertThat(sse.next("on_agent_chunk").path("isFinal").asBoolean()).isTrue();
            JsonNode reply = sse.next("on_message").path("message");
            assertThat(reply.path("sender").path("email").asText()).isEqualTo("bot@system.local");
            assertThat(reply.path("content").asText()).isEqualTo("请重启打印机");
        }
        assertThat(call("GET", "/api/v1/chats/" + chatId + "/messages", "amy@example.com", null)
                .path("data").path("items").findValuesAsText("content")).containsExactly("打印机连不上", "请重启打印机");
    }

    @Test
    void clientConnectingMidReplyGetsTheBufferedChunks() throws Exception {
        Agent agent = connect(0);
        long chatId = newChat("ben@example.com");
        String stream = "/api/v1/sse/chat/" + chatId + "?email=ben@example.com";
        try (Sse early = new Sse(stream)) {
            early.next("on_connect");
            call("POST", "/api/v1/chats/" + chatId + "/messages", "ben@example.com", Map.of("content", "你好"));
            JsonNode request = agent.next();
            agent.chunk(request, 0, "第一段", false);
            early.next("on_message");
            early.next("on_agent_chunk");

            try (Sse late = new Sse(stream)) {
                late.next("on_connect");
                assertThat(late.next("on_bot_state_change").path("state").asText()).isEqualTo("generating");
                assertThat(late.next("on_bot_chunk").path("chunk").asText()).isEqualTo("第一段");
            }
            agent.chunk(request, 1, "第二段", true);
            early.next("on_agent_chunk");
            early.next("on_message");
        }
        // 回复完成后缓冲已清空：新连接不再重放
        try (Sse after = new Sse(stream)) {
            after.next("on_connect");
            call("PUT", "/api/v1/chats/" + chatId, "ben@example.com", Map.of("status", "CLOSED"));
            after.next("on_chat_status_change");
        }
    }

    @Test
    void needExpertMarkerBringsOnDutyExpertAndAgentStopsGettingRequests() throws Exception {
        call("POST", "/api/v1/admin/participants", "admin@example.com", Map.of("email", "ned@example.com"));
        roster(LocalDate.now() + ",ned@example.com\n");
        Agent agent = connect(0);
        long chatId = newChat("cal@example.com");
        try (Sse sse = new Sse("/api/v1/sse/chat/" + chatId + "?email=cal@example.com");
             Sse notifications = new Sse("/api/v1/sse/notifications?email=ned@example.com")) {
            sse.next("on_connect");
            notifications.next("on_connect");
            call("POST", "/api/v1/chats/" + chatId + "/messages", "cal@example.com", Map.of("content", "转人工"));
            sse.next("on_message");
            agent.chunk(agent.next(), 0, "正在转接[NEED_EXPERT]", true);
            sse.next("on_agent_chunk");
            assertThat(sse.next("on_message").path("message").path("content").asText()).isEqualTo("正在转接");
            assertThat(sse.next("on_expert_joined").path("expert").path("email").asText()).isEqualTo("ned@example.com");
            assertThat(notifications.next("on_notification").path("data").path("chat_id").asLong()).isEqualTo(chatId);
        }
        call("POST", "/api/v1/chats/" + chatId + "/messages", "cal@example.com", Map.of("content", "在吗"));
        assertThat(agent.received.poll(1, TimeUnit.SECONDS)).isNull();
    }

    @Test
    void rejectedAckFallsBackToExpert() throws Exception {
        call("POST", "/api/v1/admin/participants", "admin@example.com", Map.of("email", "olga@example.com"));
        roster(LocalDate.now() + ",olga@example.com\n");
        Agent agent = connect(0);
        long chatId = newChat("dan@example.com");
        try (Sse sse = new Sse("/api/v1/sse/chat/" + chatId + "?email=dan@example.com")) {
            sse.next("on_connect");
            call("POST", "/api/v1/chats/" + chatId + "/messages", "dan@example.com", Map.of("content", "帮帮我"));
            sse.next("on_message");
            agent.ack(agent.next(), false);
            assertThat(sse.next("on_expert_joined").path("expert").path("email").asText()).isEqualTo("olga@example.com");
        }
    }

    @Test
    void malformedMessageIsAnsweredWithError() throws Exception {
        Agent agent = connect(0);
        agent.session.sendMessage(new TextMessage("{not json"));
        JsonNode error = agent.next();
        assertThat(error.path("type").asText()).isEqualTo("error");
        assertThat(error.path("payload").path("code").asText()).isEqualTo("PARSE_ERROR");
    }

    @Test
    void requestGoesToTheAgentThatSelectActiveAgentRanksFirst() throws Exception {
        Agent five = connect(5);
        Agent one = connect(1);
        long chatId = newChat("eli@example.com");
        call("POST", "/api/v1/chats/" + chatId + "/messages", "eli@example.com", Map.of("content", "你好"));
        // selectActiveAgent 选出优先级数值较小的 Agent
        assertThat(one.next().path("chat_id").asLong()).isEqualTo(chatId);
        assertThat(five.received.poll(500, TimeUnit.MILLISECONDS)).isNull();
    }

    long newChat(String email) throws Exception {
        return call("POST", "/api/v1/chats", email, Map.of()).path("data").path("id").asLong();
    }

    Agent connect(int priority) throws Exception {
        Agent agent = new Agent(priority);
        agents.add(agent);
        await().until(() -> connectionManager.getHandshakedCount() == agents.size());
        return agent;
    }

    /** 测试中扮演 Agent 的 WebSocket 客户端 */
    class Agent extends TextWebSocketHandler {
        final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        final WebSocketSession session;

        Agent(int priority) throws Exception {
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            headers.add("X-Agent-Type", "test");
            headers.add("X-Agent-Priority", String.valueOf(priority));
            session = new StandardWebSocketClient().execute(this, headers,
                    URI.create("ws://localhost:" + port + "/api/agents/chat/ws")).get(5, TimeUnit.SECONDS);
            send("connected", null, Map.of());
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
            received.add(JSON.readTree(message.getPayload()));
        }

        JsonNode next() throws Exception {
            JsonNode message = received.poll(5, TimeUnit.SECONDS);
            assertThat(message).as("等待 Broker 消息").isNotNull();
            return message;
        }

        void ack(JsonNode request, boolean accepted) throws Exception {
            send("ack", null, Map.of("rel_message_id", request.path("payload").path("message_id").asLong(),
                    "accepted", accepted));
        }

        void chunk(JsonNode request, int chunkId, String content, boolean isFinal) throws Exception {
            send("partial_response", request.path("chat_id").asLong(), Map.of(
                    "message_id", request.path("payload").path("message_id").asLong(),
                    "chunk_id", chunkId, "content", content, "is_final", isFinal));
        }

        synchronized void send(String type, Long chatId, Map<String, Object> payload) throws Exception {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", type);
            message.put("chat_id", chatId);
            message.put("payload", payload);
            session.sendMessage(new TextMessage(JSON.writeValueAsString(message)));
        }
    }
}
