/*
 * Checks TaskUserServiceImpl.checkUserAndSave against a mocked UserRepository whose findAll
 * returns a single stored user; the service is made directly, and the repository is set by
 * reflection.
 */
package com.huawei.r2d2.be.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.server.entity.ThorUser;
import com.huawei.r2d2.be.server.repository.UserRepository;
import com.huawei.thor.dto.UserDto;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The local user table follows the user manager's list.
 */
class TaskUserServiceImplTest {
    /**
     * A user left out of an earlier list was disabled; listed again, with a new role, the user is
     * enabled again and takes that role, so the clean-up of disabled users leaves their data.
     */
    @Test
    void userListedAgainIsEnabledWithItsNewRole() {
        // Local id "local-2", id "2", role ROLE_USER, starting disabled.
        ThorUser stored = new ThorUser("local-2", "2", "user1", "ROLE_USER", false);
        UserRepository userRepository = mock(UserRepository.class);
        when(userRepository.findAll()).thenReturn(List.of(stored));
        TaskUserServiceImpl service = new TaskUserServiceImpl();
        ReflectionTestUtils.setField(service, "userRepository", userRepository);
        // Same id and username as the stored user, with a new role.
        UserDto listed = new UserDto();
        listed.setId("2");
        listed.setUsername("user1");
        listed.setRole("ROLE_ADMIN");

        service.checkUserAndSave(List.of(listed));

        assertThat(stored.isEnabled()).isTrue();
        assertThat(stored.getRoles()).isEqualTo("ROLE_ADMIN");
        // The stored row is updated in place: it keeps its local id, and no new user is made.
        assertThat(stored.getId()).isEqualTo("local-2");
        // The very object from findAll is saved, alone in its list.
        verify(userRepository).saveAllAndFlush(List.of(stored));
    }
}
