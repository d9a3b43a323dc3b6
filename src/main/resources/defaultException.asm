; default exception handler thread: waits on q0, which nothing writes
main:   consume q0
        br main
