package c.u.support.center;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

class RestJobsTest extends BrokerTestSupport {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void participantJobs() throws Exception {
        JsonNode me = call("GET", "/api/v1/participants/me", "pat@example.com", null).path("data");
        assertThat(me.path("role").asText()).isEqualTo("user");
        assertThat(me.path("name").asText()).isEqualTo("pat");

        JsonNode updated = call("PUT", "/api/v1/participants/me", "pat@example.com",
                Map.of("email", "patricia@example.com", "name", "Patricia")).path("data");
        assertThat(updated.path("id").asLong()).isEqualTo(me.path("id").asLong());
        assertThat(updated.path("name").asText()).isEqualTo("Patricia");
        assertThat(call("GET", "/api/v1/participants/me", "patricia@example.com", null)
                .path("data").path("id").asLong()).isEqualTo(me.path("id").asLong());

        JsonNode expert = call("POST", "/api/v1/admin/participants", "admin@example.com",
                Map.of("email", "quinn@example.com", "name", "Quinn")).path("data");
        assertThat(expert.path("role").asText()).isEqualTo("expert");
        assertThat(call("GET", "/api/v1/participants?role=expert", null, null).path("data").findValuesAsText("email"))
                .contains("quinn@example.com").doesNotContain("patricia@example.com");

        long id = expert.path("id").asLong();
        assertThat(call("PUT", "/api/v1/admin/participants/" + id + "/role", "admin@example.com",
                Map.of("role", "user")).path("data").path("role").asText()).isEqualTo("user");
        assertThat(call("DELETE", "/api/v1/admin/participants/" + id, "admin@example.com", null).path("code").asInt())
                .isZero();
        assertThat(call("GET", "/api/v1/participants", null, null).path("data").findValuesAsText("email"))
                .doesNotContain("quinn@example.com");
    }

    @Test
    void participantErrorsAreBadRequests() throws Exception {
        JsonNode noHeader = call("GET", "/api/v1/participants/me", null, null);
        assertThat(noHeader.path("status").asInt()).isEqualTo(400);
        assertThat(noHeader.path("code").asInt()).isEqualTo(400);
        call("GET", "/api/v1/participants/me", "taken@example.com", null);
        assertThat(call("PUT", "/api/v1/participants/me", "ray@example.com", Map.of("email", "taken@example.com"))
                .path("status").asInt()).isEqualTo(400);
        assertThat(call("DELETE", "/api/v1/admin/participants/999999", "admin@example.com", null)
                .path("status").asInt()).isEqualTo(400);
    }

    @Test
    void chatAndMessageJobs() throws Exception {
        JsonNode chat = call("POST", "/api/v1/chats", "sam@example.com", Map.of("description", "打印机坏了")).path("data");
        long chatId = chat.path("id").asLong();
        assertThat(chat.path("status").asText()).isEqualTo("OPEN");
        call("POST", "/api/v1/chats/" + chatId + "/messages", "sam@example.com", Map.of("content", "还是不行"));

        JsonNode page = call("GET", "/api/v1/chats/" + chatId + "/messages?limit=1&offset=1", "sam@example.com", null)
                .path("data");
        assertThat(page.path("total").asInt()).isEqualTo(2);
        assertThat(page.path("items").findValuesAsText("content")).containsExactly("还是不行");
        assertThat(page.path("items").get(0).path("messageType").asText()).isEqualTo("text");

        JsonNode detail = call("GET", "/api/v1/chats/" + chatId, "sam@example.com", null).path("data");
        assertThat(detail.path("initiator").path("email").asText()).isEqualTo("sam@example.com");
        assertThat(call("PUT", "/api/v1/chats/" + chatId, "sam@example.com", Map.of("status", "CLOSED"))
                .path("data").path("updatedStatus").asText()).isEqualTo("CLOSED");

        JsonNode item = call("GET", "/api/v1/chats?mineOnly=true&status=CLOSED", "sam@example.com", null)
                .path("data").path("items").get(0);
        assertThat(item.path("firstMessage").asText()).isEqualTo("打印机坏了");
        assertThat(item.path("lastMessage").asText()).isEqualTo("还是不行");
        assertThat(item.path("lastMessageSender").asText()).isEqualTo("sam");
        assertThat(item.path("messageCount").asLong()).isEqualTo(2);
        assertThat(call("GET", "/api/v1/chats?mineOnly=true", "tom@example.com", null)
                .path("data").path("total").asInt()).isZero();
        assertThat(call("GET", "/api/v1/chats?mineOnly=true&status=OPEN", "sam@example.com", null)
                .path("data").path("total").asInt()).isZero();
    }

    @Test
    void chatListSortsNewestFirstByLastMessageOrCreation() throws Exception {
        JsonNode older = call("POST", "/api/v1/chats", "uma@example.com", Map.of()).path("data");
        JsonNode newer = call("POST", "/api/v1/chats", "uma@example.com", Map.of()).path("data");
        call("POST", "/api/v1/chats/" + newer.path("id") + "/messages", "uma@example.com", Map.of("content", "一"));
        call("POST", "/api/v1/chats/" + older.path("id") + "/messages", "uma@example.com", Map.of("content", "二"));

        assertThat(call("GET", "/api/v1/chats?mineOnly=true", "uma@example.com", null).path("data")
                .findValuesAsText("chatNumber")).containsExactly(older.path("chatNumber").asText(),
                        newer.path("chatNumber").asText());
        assertThat(call("GET", "/api/v1/chats?mineOnly=true&sortBy=createdAt&limit=1", "uma@example.com", null)
                .path("data").findValuesAsText("chatNumber")).containsExactly(newer.path("chatNumber").asText());
    }

    @Test
    void chatAndMessageErrorsAreBadRequests() throws Exception {
        long chatId = call("POST", "/api/v1/chats", "val@example.com", Map.of()).path("data").path("id").asLong();
        assertThat(call("POST", "/api/v1/chats/" + chatId + "/messages", "val@example.com", Map.of("content", " "))
                .path("status").asInt()).isEqualTo(400);
        assertThat(call("POST", "/api/v1/chats/999999/messages", "val@example.com", Map.of("content", "hi"))
                .path("status").asInt()).isEqualTo(400);
        assertThat(call("GET", "/api/v1/chats/999999", "val@example.com", null).path("status").asInt()).isEqualTo(400);
        assertThat(call("POST", "/api/v1/chats", null, Map.of()).path("status").asInt()).isEqualTo(400);
    }

    @Test
    void unreadableStoredJsonFailsRatherThanBeingLost() throws Exception {
        long chatId = call("POST", "/api/v1/chats", "xia@example.com", Map.of()).path("data").path("id").asLong();
        call("POST", "/api/v1/chats/" + chatId + "/messages", "xia@example.com",
                Map.of("content", "图", "attachments", List.of(Map.of("url", "/uploads/a.png", "name", "a.png"))));
        jdbc.update("UPDATE tbl_messages SET attachments = ? WHERE chat_id = ?", "[{\"url\":", chatId);
        assertThat(call("GET", "/api/v1/chats/" + chatId + "/messages", "xia@example.com", null)
                .path("status").asInt()).isEqualTo(500);

        jdbc.update("UPDATE tbl_chats SET expert_ids = ? WHERE id = ?", "[7,", chatId);
        call("POST", "/api/v1/chats/" + chatId + "/messages", "xia@example.com", Map.of("content", "还在吗"));
        assertThat(jdbc.queryForObject("SELECT expert_ids FROM tbl_chats WHERE id = ?", String.class, chatId))
                .isEqualTo("[7,");
    }

    @Test
    void chatStreamSeesMessagesAndStatusChanges() throws Exception {
        long chatId = call("POST", "/api/v1/chats", "wes@example.com", Map.of()).path("data").path("id").asLong();
        try (Sse sse = new Sse("/api/v1/sse/chat/" + chatId + "?email=wes@example.com")) {
            assertThat(sse.next("on_connect").path("user").path("email").asText()).isEqualTo("wes@example.com");
            call("POST", "/api/v1/chats/" + chatId + "/messages", "wes@example.com", Map.of("content", "你好"));
            assertThat(sse.next("on_message").path("message").path("content").asText()).isEqualTo("你好");
            call("PUT", "/api/v1/chats/" + chatId, "wes@example.com", Map.of("status", "RESOLVED"));
            assertThat(sse.next("on_chat_status_change").path("status").asText()).isEqualTo("RESOLVED");
        }
    }

    @Test
    void inviteExpertByIdAndFromRoster() throws Exception {
        long first = call("POST", "/api/v1/admin/participants", "admin@example.com",
                Map.of("email", "xena@example.com", "name", "Xena")).path("data").path("id").asLong();
        long second = call("POST", "/api/v1/admin/participants", "admin@example.com",
                Map.of("email", "yuri@example.com", "name", "Yuri")).path("data").path("id").asLong();
        roster(LocalDate.now() + ",xena@example.com\n" + LocalDate.now() + ",yuri@example.com\n");
        long chatId = call("POST", "/api/v1/chats", "zoe@example.com", Map.of()).path("data").path("id").asLong();
        String invite = "/api/v1/chats/" + chatId + "/invite-expert";

        try (Sse chat = new Sse("/api/v1/sse/chat/" + chatId + "?email=zoe@example.com");
             Sse notifications = new Sse("/api/v1/sse/notifications?email=xena@example.com")) {
            chat.next("on_connect");
            notifications.next("on_connect");
            JsonNode result = call("POST", invite, "zoe@example.com", Map.of("expertId", first)).path("data");
            assertThat(result.path("invitedExpert").path("email").asText()).isEqualTo("xena@example.com");
            assertThat(chat.next("on_expert_joined").path("expert").path("id").asLong()).isEqualTo(first);
            JsonNode notification = notifications.next("on_notification");
            assertThat(notification.path("type").asText()).isEqualTo("expert_invited");
            assertThat(notification.path("data").path("chat_id").asLong()).isEqualTo(chatId);
        }
        call("POST", invite, "zoe@example.com", Map.of("expertId", first));
        // 未指定专家：取当天第一位未在会话中的值班专家
        assertThat(call("POST", invite, "zoe@example.com", Map.of()).path("data").path("invitedExpert")
                .path("id").asLong()).isEqualTo(second);
        assertThat(call("POST", invite, "zoe@example.com", Map.of()).path("status").asInt()).isEqualTo(400);

        JsonNode detail = call("GET", "/api/v1/chats/" + chatId, "zoe@example.com", null).path("data");
        assertThat(detail.path("expertInvolved").asBoolean()).isTrue();
        assertThat(detail.path("experts").findValuesAsText("name")).containsExactly("Xena", "Yuri");
        assertThat(call("GET", "/api/v1/chats?mineOnly=true", "yuri@example.com", null).path("data").path("items")
                .get(0).path("expertNames").toString()).isEqualTo("[\"Xena\",\"Yuri\"]");
    }

    @Test
    void scheduleReadsRosterFileAndRefreshes() throws Exception {
        call("POST", "/api/v1/admin/participants", "admin@example.com", Map.of("email", "ada@example.com", "name", "Ada"));
        Files.writeString(tempDir.resolve("schedule.csv"),
                "# 值班表\n\n2030-01-02, ada@example.com\n2030-01-02,nobody@example.com\nbad line\n2030-01-03,ada@example.com\n");
        assertThat(call("POST", "/api/v1/schedule/refresh", null, null).path("code").asInt()).isZero();
        assertThat(call("GET", "/api/v1/schedule/on-duty?date=2030-01-02", null, null).path("data")
                .findValuesAsText("email")).containsExactly("ada@example.com");
        assertThat(call("GET", "/api/v1/schedule/on-duty?date=2030-01-04", null, null).path("data").size()).isZero();

        Files.delete(tempDir.resolve("schedule.csv"));
        call("POST", "/api/v1/schedule/refresh", null, null);
        assertThat(call("GET", "/api/v1/schedule/on-duty?date=2030-01-02", null, null).path("data").size()).isZero();
    }

    @Test
    void uploadedFileDownloadsFromItsUrl() throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource("附件内容".getBytes()) {
            @Override
            public String getFilename() {
                return "note.txt";
            }
        });
        JsonNode data = rest.postForObject("/api/v1/uploads", form, JsonNode.class).path("data");
        assertThat(data.path("name").asText()).isEqualTo("note.txt");
        assertThat(data.path("size").asLong()).isEqualTo("附件内容".getBytes().length);
        assertThat(data.path("url").asText()).startsWith("/uploads/").endsWith(".txt");

        HttpResponse<byte[]> download = HTTP.send(HttpRequest.newBuilder(uri(data.path("url").asText())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(download.body()).isEqualTo("附件内容".getBytes());

        form.set("file", new ByteArrayResource(new byte[0]) {
            @Override
            public String getFilename() {
                return "empty.txt";
            }
        });
        assertThat(rest.postForEntity("/api/v1/uploads", form, JsonNode.class).getStatusCode().value()).isEqualTo(400);
    }
}
