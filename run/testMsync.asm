; Concurrent Memory Operation Debug: six stores and an exchange are all in flight
; to memory when msync waits for them; then the segment is read back.
; prints 0x2A (old v[2] from exch), then v[0..5] = 0xB 0x16 0x63 0x2C 0x37 0x42
main:   allocatec 8,q1          ; 8-word segment -> q1
        mms q2,q3               ; stores: address -> q2, data -> q3
        exch q6,q7,q8           ; exchange: address -> q6, new value -> q7, old value <- q8
        move @q1,q2
        move @q1,q6
        movecl 0,q2
        movecl 11,q3
        movecl 1,q2
        movecl 22,q3
        movecl 2,q2
        movecl 42,q3
        movecl 3,q2
        movecl 44,q3
        movecl 4,q2
        movecl 55,q3
        movecl 5,q2
        movecl 66,q3
        movecl 2,q6
        movecl 99,q7            ; v[2] <-> 99, waits for the store to v[2]
        msync                   ; wait until all of them are done
        cycles                  ; the cycle msync let the thread go on
        printq q8               ; old v[2]: 42
        mml q4,q5               ; loads: address -> q4, data <- q5
        move @q1,q4
        movecl 0,@q9
show:   move @q9,q4
        printq q5
        addc @q9,1,@q9
        sltc @q9,6,q10
        brnz q10,show
        prints "msync done"
        halt
