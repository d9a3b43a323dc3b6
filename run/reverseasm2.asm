; Vector Reverse Regression: v = 1..8 in memory, reversed in place, printed (8 7 6 5 4 3 2 1)
; variables are kept one value per queue: written with @qN (overwrite), read with @qN (copy)
main:   allocatec 8,q1          ; 8-word segment -> q1
        mms q2,q3               ; stores: address -> q2, data -> q3
        mml q4,q5               ; loads: address -> q4, data <- q5
        move @q1,q2
        move @q1,q4
        movecl 0,@q6            ; i
fill:   move @q6,q2
        addc @q6,1,q3           ; v[i] = i+1
        addc @q6,1,@q6
        sltc @q6,8,q7
        brnz q7,fill
        msync                   ; wait until the stores are done
        movecl 0,@q6            ; i
        movecl 7,@q10           ; j
rev:    move @q6,q4
        move @q10,q4
        move q5,@q8             ; v[i]
        move q5,@q9             ; v[j]
        move @q6,q2
        move @q9,q3             ; v[i] = old v[j]
        move @q10,q2
        move @q8,q3             ; v[j] = old v[i]
        addc @q6,1,@q6
        subc @q10,1,@q10
        slt @q6,@q10,q7
        brnz q7,rev
        msync
        prints "reversed:"
        movecl 0,@q6
show:   move @q6,q4
        printq q5
        addc @q6,1,@q6
        sltc @q6,8,q7
        brnz q7,show
        prints "reverse done"
        halt
