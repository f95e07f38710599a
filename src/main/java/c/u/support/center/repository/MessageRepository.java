/*
 * Message persistence. The ordered finder sorts by creation time and then by ID, so messages with
 * the same timestamp keep a stable order.
 */
package c.u.support.center.repository;

import c.u.support.center.entity.Message;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageRepository extends JpaRepository<Message, Long> {

    List<Message> findByChatIdOrderByCreatedAtAscIdAsc(Long chatId);

    long countByChatId(Long chatId);
}
