/*
 * Checks that removing a disconnected guardian without force rejects a null or empty SSH password
 * with a translated error before any deployment call. Setup builds one guardian on one physical
 * host and stubs the repository for both lookups the service may make. It injects the
 * collaborators into the service's fields by reflection. It also swaps Translator's static message
 * source for a bundle named "messages", so error arguments come out as text. tearDown restores the
 * saved source, keeping the static from leaking into other tests.
 */
package com.huawei.r2d2.be.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.server.dto.SshParams;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.RemoteGuardianException;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.util.Translator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Removing a guardian.
 */
class GuardianManagementServiceImplTest {
    private GuardianManagementServiceImpl service;

    private GuardianDeployService guardianDeployService;

    private Daemon guardian;

    private Object previousMessages;

    @BeforeEach
    void setUp() throws Exception {
        // The stored hash is SHA-256 of the salt followed by the user name ("salt" + "root"), in
        // the format the helper below produces.
        PhysicalGuardian physical = PhysicalGuardian.builder().physicalId("phys-1").ip("10.0.0.5").sshPort(22)
            .sshUser("root").saltForUser("salt").hashOfUser(sha256("salt" + "root"))
            .state(GuardianRunningState.DISCONNECTED).build();
        guardian = Daemon.builder().id("g-1").name("g").physicalGuardian(physical).build();
        GuardianRepository guardianRepository = mock(GuardianRepository.class);
        when(guardianRepository.findById("g-1")).thenReturn(Optional.of(guardian));
        // Only this guardian is registered on "phys-1".
        when(guardianRepository.findByPhysicalGuardianPhysicalId("phys-1")).thenReturn(List.of(guardian));
        guardianDeployService = mock(GuardianDeployService.class);

        service = new GuardianManagementServiceImpl();
        ReflectionTestUtils.setField(service, "guardianRepository", guardianRepository);
        ReflectionTestUtils.setField(service, "guardianDeployService", guardianDeployService);
        ReflectionTestUtils.setField(service, "guardianService", mock(GuardianService.class));
        // With "self" mocked, any call the service routes through it does nothing.
        ReflectionTestUtils.setField(service, "self", mock(GuardianManagementService.class));

        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("messages");
        messages.setDefaultEncoding("UTF-8");
        // Saved before the swap, because Translator holds it statically and tearDown must put it
        // back.
        previousMessages = ReflectionTestUtils.getField(Translator.class, "messageSource");
        ReflectionTestUtils.setField(Translator.class, "messageSource", (MessageSource) messages);
    }

    @AfterEach
    void tearDown() {
        ReflectionTestUtils.setField(Translator.class, "messageSource", previousMessages);
    }

    /**
     * A disconnected guardian removed without force needs the SSH password to uninstall it; a
     * missing or empty one is refused before any SSH attempt.
     */
    @Test
    void removalWithoutForceRefusesAMissingOrEmptyPassword() {
        // Covers both a null array and a zero-length array; each must fail the same way.
        for (char[] password : new char[][] {null, new char[0]}) {
            SshParams params = new SshParams();
            params.setUsername("root");
            params.setPassword(password);

            // The first argument is null and force is false, which takes the path that requires
            // the password.
            assertThatThrownBy(() -> service.removeGuardian(null, "g-1", params, false))
                .isInstanceOfSatisfying(RemoteGuardianException.class, e -> {
                    assertThat(e.getErrorCode()).isEqualTo(ErrorCode.UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD);
                    // The argument is the resolved text, which needs the message bundle set up in
                    // setUp.
                    assertThat(e.getArgs()).isEqualTo(List.of("The SSH user is incorrect."));
                });
        }
        // Checked after both passes, so neither input reached the deployment service.
        verifyNoInteractions(guardianDeployService);
    }

    private static String sha256(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number non-negative, and %064x pads it back to 64 hex digits. For
        // example, a hash whose first byte is 0x00 would otherwise print only 62.
        return String.format("%064x", new BigInteger(1, hash));
    }
}
