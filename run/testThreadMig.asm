; Thread Migration Regression: the thread moves 10 -> 12 -> 2, printing where it
; runs (procid) and a value it carries along (42, 43, 44)
main:   procid q1
        printq @q1              ; proc 10
        movecl 42,q7
        printq @q7
        movecl 12,q2
        migrate q1,q2           ; move this thread to proc 12
        movecl 300,@q3
wait1:  subc @q3,1,@q3          ; go on working while it moves
        brnz @q3,wait1
        procid q1
        printq @q1              ; proc 12
        addc q7,1,q7
        printq @q7
        movecl 2,q2
        migrate q1,q2           ; and on to proc 2
        movecl 300,@q3
wait2:  subc @q3,1,@q3
        brnz @q3,wait2
        procid q1
        printq q1               ; proc 2
        addc q7,1,q7
        printq q7
        prints "thread migration done"
        halt
