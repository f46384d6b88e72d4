package com.huawei.r2d2.be.server.auth.http;

import java.util.Optional;

/**
 * HttpStatusEnum
 */
public enum HttpStatusEnum {
    /*
     Http Bad Request
     */
    BAD_REQUEST(400, "JavaPerf.Common.BadRequest"),
    /*
     Http Unauthorized
     */
    UNAUTHORIZED(401, "JavaPerf.Common.Unauthorized"),
    /*
     Http Payment Required
     */
    PAYMENT_REQUIRED(402, "JavaPerf.Common.PaymentRequired"),
    /*
     Http Forbidden
     */
    FORBIDDEN(403, "JavaPerf.Common.Forbidden"),
    /*
     Http Not Found
     */
    NOT_FOUND(404, "JavaPerf.Common.NotFound"),
    /*
     Http Method Not Allowed
     */
    METHOD_NOT_ALLOWED(405, "JavaPerf.Common.MethodNotAllowed"),
    /*
     Http Not Acceptable
     */
    NOT_ACCEPTABLE(406, "JavaPerf.Common.NotAcceptable"),
    /*
     Http Proxy Authentication Required
     */
    PROXY_AUTHENTICATION_REQUIRED(407, "JavaPerf.Common.ProxyAuthenticationRequired"),
    /*
     Http Request Timeout
     */
    REQUEST_TIMEOUT(408, "JavaPerf.Common.RequestTimeout"),
    /*
     Http Conflict
     */
    CONFLICT(409, "JavaPerf.Common.Conflict"),
    /*
     Http Gone
     */
    GONE(410, "JavaPerf.Common.Gone"),
    /*
     Http Length Required
     */
    LENGTH_REQUIRED(411, "JavaPerf.Common.LengthRequired"),
    /*
     Http Precondition Failed
     */
    PRECONDITION_FAILED(412, "JavaPerf.Common.PreconditionFailed"),
    /*
     Http Payload Too Large
     */
    PAYLOAD_TOO_LARGE(413, "JavaPerf.Common.PayloadTooLarge"),
    /*
     Http URI Too Long
     */
    URI_TOO_LONG(414, "JavaPerf.Common.URITooLong"),
    /*
     Http Request URI Too Long
     */
    REQUEST_URI_TOO_LONG(414, "JavaPerf.Common.RequestURITooLong"),
    /*
     Http Unsupported Media Type
     */
    UNSUPPORTED_MEDIA_TYPE(415, "JavaPerf.Common.UnsupportedMediaType"),
    /*
     Http Requested Range Not Satisfiable
     */
    REQUESTED_RANGE_NOT_SATISFIABLE(416, "JavaPerf.Common.RequestedRangeNotSatisfiable"),
    /*
     Http Expectation Failed
     */
    EXPECTATION_FAILED(417, "JavaPerf.Common.ExpectationFailed"),
    /*
     Http I am a teapot
     */
    I_AM_A_TEAPOT(418, "I'm a teapot"),
    /*
     Http Insufficient Space On Resource
     */
    INSUFFICIENT_SPACE_ON_RESOURCE(419, "JavaPerf.Common.InsufficientSpaceOnResource"),
    /*
     Http Method Failure
     */
    METHOD_FAILURE(420, "JavaPerf.Common.MethodFailure"),
    /*
     Http Destination Locked
     */
    DESTINATION_LOCKED(421, "JavaPerf.Common.DestinationLocked"),
    /*
     Http Unprocessable Entity
     */
    UNPROCESSABLE_ENTITY(422, "JavaPerf.Common.UnprocessableEntity"),
    /*
     Http Locked
     */
    LOCKED(423, "JavaPerf.Common.Locked"),
    /*
     Http Failed Dependency
     */
    FAILED_DEPENDENCY(424, "JavaPerf.Common.FailedDependency"),
    /*
     Http Too Early
     */
    TOO_EARLY(425, "JavaPerf.Common.TooEarly"),
    /*
     Http Upgrade Required
     */
    UPGRADE_REQUIRED(426, "JavaPerf.Common.UpgradeRequired"),
    /*
    Http Precondition Required
     */
    PRECONDITION_REQUIRED(428, "JavaPerf.Common.PreconditionRequired"),
    /*
     Http Too Many Requests
     */
    TOO_MANY_REQUESTS(429, "JavaPerf.Common.TooManyRequests"),
    /*
     Http Request Header Fields Too Large
     */
    REQUEST_HEADER_FIELDS_TOO_LARGE(431, "JavaPerf.Common.RequestHeaderFieldsTooLarge"),
    /*
     Http Unavailable For Legal Reasons
     */
    UNAVAILABLE_FOR_LEGAL_REASONS(451, "JavaPerf.Common.UnavailableForLegalReasons"),
    /*
     Http Internal Server Error
     */
    INTERNAL_SERVER_ERROR(500, "JavaPerf.Common.InternalServerError"),
    /*
     Http Not Implemented
     */
    NOT_IMPLEMENTED(501, "JavaPerf.Common.NotImplemented"),
    /*
     Http Bad Gateway
     */
    BAD_GATEWAY(502, "JavaPerf.Common.BadGateway"),
    /*
     Http Service Unavailable
     */
    SERVICE_UNAVAILABLE(503, "JavaPerf.Common.ServiceUnavailable"),
    /*
     Http Gateway Timeout
     */
    GATEWAY_TIMEOUT(504, "JavaPerf.Common.GatewayTimeout"),
    /*
     Http HTTP Version Not Supported
     */
    HTTP_VERSION_NOT_SUPPORTED(505, "JavaPerf.Common.HTTPVersionNotSupported"),
    /*
     Http Variant Also Negotiates
     */
    VARIANT_ALSO_NEGOTIATES(506, "JavaPerf.Common.VariantAlsoNegotiates"),
    /*
     Http Insufficient Storage
     */
    INSUFFICIENT_STORAGE(507, "JavaPerf.Common.InsufficientStorage"),
    /*
     Http Loop Detected
     */
    LOOP_DETECTED(508, "JavaPerf.Common.Loop Detected"),
    /*
     Http Bandwidth Limit Exceeded
     */
    BANDWIDTH_LIMIT_EXCEEDED(509, "JavaPerf.Common.BandwidthLimitExceeded"),
    /*
     Http Not Extended
     */
    NOT_EXTENDED(510, "JavaPerf.Common.NotExtended"),
    /*
     Http Network Authentication Required
     */
    NETWORK_AUTHENTICATION_REQUIRED(511, "JavaPerf.Common.NetworkAuthenticationRequired");

    /**
     * Codes are not unique: 414 appears twice.
     */
    private int code;
    /**
     * Most values are message keys under "JavaPerf.Common.", but I_AM_A_TEAPOT holds plain text
     * instead of a key.
     */
    private String msg;

    HttpStatusEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * get Code
     *
     * @return code code
     */
    public int getCode() {
        return code;
    }

    /**
     * get Message
     *
     * @return message message
     */
    public String getMsg() {
        return msg;
    }

    /**
     * resolve
     *
     * @param statusCode statusCode
     * @return HttpStatusEnum
     */
    public static Optional<HttpStatusEnum> resolve(int statusCode) {
        // Linear scan in declaration order where the first match wins. resolve(414) therefore
        // always returns URI_TOO_LONG and never REQUEST_URI_TOO_LONG, so reordering constants
        // changes results for shared codes.
        for (HttpStatusEnum status : HttpStatusEnum.values()) {
            if (status.code == statusCode) {
                return Optional.of(status);
            }
        }
        // Codes with no constant, such as 200 or 427, give an empty Optional rather than an
        // exception, so callers must supply their own fallback.
        return Optional.empty();
    }
}
