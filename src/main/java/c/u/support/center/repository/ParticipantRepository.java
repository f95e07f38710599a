package c.u.support.center.repository;

import c.u.support.center.entity.Participant;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParticipantRepository extends JpaRepository<Participant, Long> {

    Optional<Participant> findByEmail(String email);

    List<Participant> findByRole(String role);
}
