/*
 * Participant endpoints: /participants/me reads and updates the current user, /participants lists
 * by role, and /admin/participants creates, changes the role of and deletes participants. Each
 * handler forwards its inputs to ParticipantService and wraps the result with ApiResponse.success.
 * For the /me routes, which participant is "current" is left to the service; no id is sent.
 */
package c.u.support.center.controller;

import c.u.support.center.common.ApiResponse;
import c.u.support.center.dto.CreateExpertRequest;
import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.dto.UpdateParticipantRequest;
import c.u.support.center.dto.UpdateParticipantRoleRequest;
import c.u.support.center.service.ParticipantService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户与专家管理接口
 */
@RestController
@RequestMapping("/api/v1")
@RequiredArgsConstructor
public class ParticipantController {

    private final ParticipantService participantService;

    /**
     * 获取当前用户信息
     */
    @GetMapping("/participants/me")
    public ApiResponse<ParticipantDTO> getMe() {
        return ApiResponse.success(participantService.getCurrentParticipant());
    }

    /**
     * 更新当前用户信息（邮箱和名字）
     */
    @PutMapping("/participants/me")
    public ApiResponse<ParticipantDTO> updateMe(@RequestBody UpdateParticipantRequest request) {
        // Only email and name are forwarded, and the target participant is chosen by the service
        // rather than by any id in the request.
        ParticipantDTO updated = participantService.updateCurrentParticipant(
                request.getEmail(), request.getName());
        return ApiResponse.success(updated);
    }

    /**
     * 按角色列出参与者
     */
    @GetMapping("/participants")
    public ApiResponse<List<ParticipantDTO>> listParticipants(@RequestParam(required = false) String role) {
        // role is optional; when it is absent, null is passed through and the service decides what
        // to return.
        return ApiResponse.success(participantService.listByRole(role));
    }

    /**
     * 创建专家
     */
    @PostMapping("/admin/participants")
    public ApiResponse<ParticipantDTO> createExpert(@RequestBody CreateExpertRequest request) {
        // The role is taken from the request body and passed as given; this handler does not fix
        // it to any particular value.
        ParticipantDTO created = participantService.createExpert(
                request.getEmail(), request.getName(), request.getRole());
        return ApiResponse.success(created);
    }

    /**
     * 更新用户权限
     */
    @PutMapping("/admin/participants/{id}/role")
    public ApiResponse<ParticipantDTO> updateParticipantRole(
            @PathVariable Long id,
            @RequestBody UpdateParticipantRoleRequest request) {
        // The path id selects the participant, and the body supplies only the new role.
        ParticipantDTO updated = participantService.updateParticipantRole(id, request.getRole());
        return ApiResponse.success(updated);
    }

    /**
     * 删除用户
     */
    @DeleteMapping("/admin/participants/{id}")
    public ApiResponse<Void> deleteParticipant(@PathVariable Long id) {
        participantService.deleteParticipant(id);
        // After a successful delete the response carries null data; an exception from the service
        // propagates out of the handler instead.
        return ApiResponse.success(null);
    }
}
