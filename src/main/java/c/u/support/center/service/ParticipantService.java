/*
 * Manages participants. It reads the current request's participant from ParticipantContext and
 * lets that participant change their own email and name. It also creates or promotes experts,
 * changes roles, deletes participants and converts entities to DTOs. Lookups that must succeed
 * throw IllegalArgumentException, which the global handler reports as HTTP 400; getByEmail returns
 * null instead.
 */
package c.u.support.center.service;

import c.u.support.center.common.ParticipantContext;
import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.entity.Participant;
import c.u.support.center.repository.ParticipantRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 用户与专家管理服务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParticipantService {

    private final ParticipantRepository participantRepository;

    /**
     * 获取当前请求的用户（由 X-User-Email 请求头确定）
     */
    public ParticipantDTO getCurrentParticipant() {
        return toDTO(getCurrentParticipantEntity());
    }

    /**
     * 更新当前用户的邮箱和名字（为空的字段保持不变）
     */
    public ParticipantDTO updateCurrentParticipant(String email, String name) {
        Participant current = getCurrentParticipantEntity();
        // The email changes only when it is non-blank and different. A new email already held by
        // another participant is rejected here, before the unique column is reached on save.
        if (email != null && !email.isBlank() && !email.equals(current.getEmail())) {
            if (participantRepository.findByEmail(email).isPresent()) {
                throw new IllegalArgumentException("邮箱已被使用: " + email);
            }
            current.setEmail(email);
        }
        if (name != null && !name.isBlank()) {
            current.setName(name);
        }
        // The participant is saved even when neither field changed.
        return toDTO(participantRepository.save(current));
    }

    /**
     * 按角色列出参与者，未指定角色时列出全部
     */
    public List<ParticipantDTO> listByRole(String role) {
        // The role must match exactly as stored; a null or blank role returns every participant.
        List<Participant> participants = role == null || role.isBlank()
                ? participantRepository.findAll()
                : participantRepository.findByRole(role);
        return participants.stream().map(this::toDTO).toList();
    }

    /**
     * 创建专家（未指定角色时为 expert）；邮箱已存在时更新其名字和角色
     */
    public ParticipantDTO createExpert(String email, String name, String role) {
        if (email == null || email.isBlank()) {
            throw new IllegalArgumentException("email 不能为空");
        }
        // An email that already exists is reused, not rejected, so this call also promotes an
        // existing user to expert.
        Participant participant = participantRepository.findByEmail(email).orElseGet(Participant::new);
        participant.setEmail(email);
        // A blank name keeps the stored name; a new participant with no name gets unknown.
        if (name != null && !name.isBlank()) {
            participant.setName(name);
        } else if (participant.getName() == null) {
            participant.setName("unknown");
        }
        // Only a missing role defaults to expert; any other value is stored as given, including
        // user or bot.
        participant.setRole(role == null || role.isBlank() ? "expert" : role);
        Participant saved = participantRepository.save(participant);
        log.info("创建专家: id={}, email={}, role={}", saved.getId(), email, saved.getRole());
        return toDTO(saved);
    }

    /**
     * 更新用户角色
     */
    public ParticipantDTO updateParticipantRole(Long id, String role) {
        if (role == null || role.isBlank()) {
            throw new IllegalArgumentException("role 不能为空");
        }
        // An unknown ID throws; the role string is not checked against known roles.
        Participant participant = getById(id);
        participant.setRole(role);
        return toDTO(participantRepository.save(participant));
    }

    /**
     * 删除用户
     */
    public void deleteParticipant(Long id) {
        // The entity is looked up first, so an unknown ID throws instead of being ignored. Chats
        // that still hold this ID will show a null initiator or drop the expert from their lists.
        participantRepository.delete(getById(id));
        log.info("删除用户: id={}", id);
    }

    /**
     * 按邮箱查找参与者，不存在时返回 null
     */
    public Participant getByEmail(String email) {
        return participantRepository.findByEmail(email).orElse(null);
    }

    /**
     * 按 ID 查找参与者，不存在时抛出 IllegalArgumentException
     */
    public Participant getById(Long id) {
        return participantRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("用户不存在: " + id));
    }

    /**
     * Copies the fields one by one; participant must not be null.
     */
    public ParticipantDTO toDTO(Participant participant) {
        ParticipantDTO dto = new ParticipantDTO();
        dto.setId(participant.getId());
        dto.setEmail(participant.getEmail());
        dto.setName(participant.getName());
        dto.setRole(participant.getRole());
        return dto;
    }

    /**
     * 当前请求的用户实体，没有时抛出 IllegalArgumentException
     */
    public Participant getCurrentParticipantEntity() {
        // The context is empty when the interceptor saw no X-User-Email header, or when this runs
        // outside a request the interceptor handled.
        Participant current = ParticipantContext.get();
        if (current == null) {
            throw new IllegalArgumentException("缺少 X-User-Email 请求头");
        }
        return current;
    }
}
