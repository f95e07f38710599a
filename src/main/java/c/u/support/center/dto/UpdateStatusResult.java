package c.u.support.center.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data // Includes getters, setters, toString, equals, hashCode
@NoArgsConstructor
@AllArgsConstructor
public class UpdateStatusResult {
    private String updatedStatus;
}
