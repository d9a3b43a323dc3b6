; Simple Thread Test: a thread spawned on another node gets 6, returns 6*7;
; the child prints its proc, the parent prints 0x2A
main:   movecc 2,q1             ; PIP: a node nearby
        spawnc q1,child,q2      ; the child's capability -> q2
        movecl 5,q3
        mapq q20,q3,@q2         ; q20 -> the child's q5
        movecl 6,q20
        procid q4
        printq q4               ; where the parent runs
        printq q7               ; the child's answer: 42
        prints "parent done"
        halt
child:  mapsq q5,q6             ; who sent q5's data -> q6
        movecl 7,q8
        mapq q9,q8,q6           ; q9 -> the parent's q7
        procid q10
        printq q10              ; where the child runs
        mulc q5,7,q9
        halt
