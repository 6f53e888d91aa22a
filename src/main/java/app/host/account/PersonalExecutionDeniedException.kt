package app.host.account

/** Raised by the host's personal-execution admission when the account may not run a model. */
class PersonalExecutionDeniedException(val code: String, message: String) : RuntimeException(message)
