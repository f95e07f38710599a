/*
 * Keeps, for each chat id, an ordered queue of streamed reply text chunks. Callers append chunks
 * one at a time, read them back as a list or as one joined string, and drop the whole queue with
 * clear. The map and the queues are concurrent collections, so appends and reads may come from
 * different threads.
 */
package c.u.support.center.sse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bot 回复流式缓冲管理器 负责缓存 Bot 回复的 chunks
 */
@Component
public class BotReplyBuffer {

    private static final Logger log = LoggerFactory.getLogger(BotReplyBuffer.class);

    // chatId -> List<chunk> 缓冲区
    private final Map<Long, ConcurrentLinkedQueue<String>> buffers = new ConcurrentHashMap<>();

    /**
     * 追加一个 chunk 到指定会话的缓冲区
     */
    public void appendChunk(Long chatId, String chunk) {
        // computeIfAbsent creates the queue atomically on the first chunk, so racing first appends
        // share one queue. A null chatId or chunk throws NullPointerException.
        buffers.computeIfAbsent(chatId, k -> new ConcurrentLinkedQueue<>()).add(chunk);
    }

    /**
     * 获取指定会话的所有缓冲 chunks
     */
    public List<String> getBufferedChunks(Long chatId) {
        ConcurrentLinkedQueue<String> queue = buffers.get(chatId);
        // Returns a copy taken now, so later appends do not show in it. An unknown chat gives an
        // immutable empty list.
        return queue != null ? new ArrayList<>(queue) : List.of();
    }

    /**
     * 获取完整的 Bot 回复内容
     */
    public String getFullContent(Long chatId) {
        ConcurrentLinkedQueue<String> queue = buffers.get(chatId);
        if (queue == null || queue.isEmpty()) {
            return "";
        }
        // Chunks are joined in order with no separator, so "Hel" then "lo" gives "Hello".
        StringBuilder sb = new StringBuilder();
        queue.forEach(sb::append);
        return sb.toString();
    }

    /**
     * 检查指定会话是否有缓冲内容
     */
    public boolean hasBuffer(Long chatId) {
        ConcurrentLinkedQueue<String> queue = buffers.get(chatId);
        return queue != null && !queue.isEmpty();
    }

    /**
     * 清除指定会话的缓冲区
     */
    public void clear(Long chatId) {
        buffers.remove(chatId);
    }
}
