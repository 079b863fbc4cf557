package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The error codes of {@link NwSysAuthenticationException}.
 */
public enum NwSysAuthenticationErrorCode implements ErrorCodeBase
{
    /** Reporting tokens are refused by this request. */
    REPORTING_TOKEN_NOT_ALLOWED("AUTH-00000"),
    /** AuthFailureTokenCheck: the Bearer token check failed. */
    AUTH_FAILURE_TOKEN_CHECK("AUTH-00001"),
    /** RequestedUserWrongTenant: the user may not access the tenant. */
    BAD_USER_CREDENTIALS_INVALID_TENANT("AUTH-00002"),
    /** MissingSamlResponse. */
    MISSING_SAML_RESPONSE("AUTH-00003"),
    /** MissingAuthorizationHeaderOrSamlResponse. */
    MISSING_AUTHORIZATION_HEADER_OR_SAML_RESPONSE("AUTH-00004"),
    /** SamlLibraryError. */
    SAML_LIBRARY_ERROR("AUTH-00005"),
    /** SamlMultipleAssertion. */
    SAML_MULTIPLE_ASSERTION("AUTH-00006"),
    /** SamlInvalid. */
    SAML_INVALID("AUTH-00007"),
    /** SsoUsernameExtractionFailure. */
    SSO_USERNAME_EXTRACTION_FAILURE("AUTH-00008"),
    /** NameIdNotFound. */
    NAME_ID_NOT_FOUND("AUTH-00009"),
    /** ErrorGettingUserFromDB. */
    ERROR_GETTING_USER_FROM_DB("AUTH-00010"),
    /** BadUserCredentials. */
    BAD_USER_CREDENTIALS("AUTH-00011"),
    /** CodeSendFailed. */
    CODE_SEND_FAILED("AUTH-00012"),
    /** FailedToSendSMS. */
    FAILED_TO_SEND_SMS("AUTH-00013"),
    /** NoMailServerForZone. */
    NO_MAIL_SERVER_FOR_ZONE("AUTH-00014"),
    /** MultiFactorRequired. */
    MULTI_FACTOR_REQUIRED("AUTH-00015"),
    /** InvalidCodeRequestSecretEmpty. */
    INVALID_CODE_REQUEST_SECRET_EMPTY("AUTH-00016"),
    /** BadMFACode. */
    BAD_MFA_CODE("AUTH-00017"),
    /** FailedToLoadLink. */
    FAILED_TO_LOAD_LINK("AUTH-00018"),
    /** UserDocNull. */
    USER_DOC_NULL("AUTH-00019"),
    /** InvalidZoneNoAccess. */
    INVALID_ZONE_NO_ACCESS("AUTH-00020"),
    /** TokenGenerationFailed. */
    TOKEN_GENERATION_FAILED("AUTH-00021"),
    /** LoginNotPermittedDuringLockout. */
    LOGIN_NOT_PERMITTED_DURING_LOCKOUT("AUTH-00022"),
    /** InvalidLifecycle. */
    INVALID_LIFECYCLE("AUTH-00023"),
    /** RefreshTokenValidationFailed. */
    REFRESH_TOKEN_VALIDATION_FAILED("AUTH-00024"),
    /** TokenValidationFailed. */
    TOKEN_VALIDATION_FAILED("AUTH-00025"),
    /** InvalidPassword. */
    INVALID_PASSWORD("AUTH-00026"),
    /** UnableToSendCode. */
    UNABLE_TO_SEND_CODE("AUTH-00027"),
    /** UpdatingUserRecordFailed. */
    UPDATING_USER_RECORD_FAILED("AUTH-00028");

    private final String value;

    NwSysAuthenticationErrorCode(final @NonNull String value) {
        this.value = value;
    }

    /** @return the key of the message in the resource bundle. */
    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    /** @return the severity used to log authentication failures. */
    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.INFO;
    }

    /** @return the name of the owning exception class. */
    @Override
    public @NonNull String getErrorType() {
        return NwSysAuthenticationException.class.getSimpleName().toLowerCase();
    }
}
