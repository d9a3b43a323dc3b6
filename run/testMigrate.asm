; Memory Migration, Exchange Regression: a segment written, migrated to another
; memory node, exchanged (exch) and read back; prints 0x2A (old v[3]), 0x32, 0x4D
main:   allocatec 8,q1          ; 8-word segment on this node's memory -> q1
        printq @q1
        mms q2,q3               ; stores: address -> q2, data -> q3
        mml q4,q5               ; loads: address -> q4, data <- q5
        exch q6,q7,q8           ; exchange: address -> q6, new value -> q7, old value <- q8
        move @q1,q2
        move @q1,q4
        move @q1,q6
        movecl 3,q2
        movecl 42,q3            ; v[3] = 42
        movecl 5,q2
        movecl 77,q3            ; v[5] = 77
        msync
        movecl 13,q9
        migrate @q1,q9          ; move the segment to memory node 13
        movecl 200,@q20
wait:   subc @q20,1,@q20        ; give the move time to finish
        brnz @q20,wait
        movecl 3,q6
        movecl 50,q7            ; v[3] <-> 50
        printq q8               ; old v[3]: 42
        movecl 3,q4
        movecl 5,q4
        printq q5               ; 50
        printq q5               ; 77
        prints "migrate done"
        halt
