/*
 * JPA entity for a user, expert or bot, stored in tbl_participants. Across requests it is
 * identified by its unique email. Both timestamps are set on insert, and updatedAt is refreshed on
 * each update.
 */
package c.u.support.center.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.Data;

import java.time.LocalDateTime;

// 参与者实体类：用户、专家和机器人
@Entity
@Table(name = "tbl_participants")
@Data
public class Participant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String email;    // 邮箱，唯一

    /**
     * The schema allows a null name; the service code stores unknown when no name is given.
     */
    private String name;

    @Column(nullable = false)
    private String role;    // 角色：user / expert / bot

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
