/*
 * Participant persistence with lookups by email and by role. findOrCreateUser is what the request
 * interceptor uses to turn a header email into a stored participant.
 */
package c.u.support.center.repository;

import c.u.support.center.entity.Participant;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParticipantRepository extends JpaRepository<Participant, Long> {

    Optional<Participant> findByEmail(String email);

    List<Participant> findByRole(String role);

    /**
     * 按邮箱获取参与者，不存在时创建为普通用户
     */
    default Participant findOrCreateUser(String email, String name) {
        return findByEmail(email)
            .orElseGet(() -> {
                Participant p = new Participant();
                p.setEmail(email);
                // A null name becomes unknown; a blank name is stored as given.
                p.setName(name != null ? name : "unknown");
                p.setRole("user");
                return save(p);
            });
    }
}
