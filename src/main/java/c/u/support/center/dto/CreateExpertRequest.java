/*
 * Request body for creating an expert; a blank role defaults to expert.
 */
package c.u.support.center.dto;

import lombok.Data;

@Data
public class CreateExpertRequest {
    private String email;
    private String name;
    private String role;
}
