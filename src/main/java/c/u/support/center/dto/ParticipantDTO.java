/*
 * Participant view: ID, email, name and role, such as user, expert or bot.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class ParticipantDTO {
    private Long id;
    private String email;
    private String name;
    private String role;
}
