/*
 * Stand-in for the maker's HTTP support library: an HTTP response status.
 */
package com.alvefen.support.http;

import com.alvefen.core.type.JavaType;

public interface HttpStatus {
	JavaType<HttpStatus> type = JavaType.forClass(HttpStatus.class);

	Short code();

	enum StandardHttpStatus implements HttpStatus {
		unknown(0, "Unknown"),
		CONTINUE(100, "Continue"),
		OK(200, "OK"),
		CREATED(201, "Created"),
		ACCEPTED(202, "Accepted"),
		NO_CONTENT(204, "No Content"),
		MOVED_PERMANENTLY(301, "Moved Permanently"),
		FOUND(302, "Found"),
		NOT_MODIFIED(304, "Not Modified"),
		BAD_REQUEST(400, "Bad Request"),
		UNAUTHORIZED(401, "Unauthorized"),
		FORBIDDEN(403, "Forbidden"),
		NOT_FOUND(404, "Not Found"),
		METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
		CONFLICT(409, "Conflict"),
		INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
		NOT_IMPLEMENTED(501, "Not Implemented"),
		SERVICE_UNAVAILABLE(503, "Service Unavailable");

		private final short code;
		private final String reason;

		StandardHttpStatus(int code, String reason) {
			this.code = (short)code;
			this.reason = reason;
		}

		@Override
		public Short code() {
			return code;
		}

		@Override
		public String toString() {
			return code + " " + reason;
		}
	}

	record OtherHttpStatus(Short code) implements HttpStatus {
		@Override
		public String toString() {
			return code.toString();
		}
	}

	static HttpStatus valueOf(short code) {
		for (StandardHttpStatus status : StandardHttpStatus.values())
			if (status.code == code)
				return status;
		return new OtherHttpStatus(code);
	}
}
