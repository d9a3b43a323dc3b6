; nbtest: the n-body force arithmetic once, for two bodies of mass 5
; at (0,0) and (3,4): r = 5, f = m1*m2/r^2 = 1, fx = f*dx/r = 0.6, fy = 0.8.
main:   movecf 3.0,q1        ; dx
        movecf 4.0,q2        ; dy
        fmul @q1,@q1,q3
        fmul @q2,@q2,q4
        fadd q3,q4,q5        ; r^2 = 25
        sqrt @q5,q6          ; r
        printq @q6           ; 5.0
        movecf 25.0,q7       ; m1*m2
        fdiv q7,q5,q8        ; f
        printq @q8           ; 1.0
        fmul @q8,q1,q9       ; f*dx
        fdiv q9,@q6,q10
        printq q10           ; fx 0.6
        fmul q8,q2,q11       ; f*dy
        fdiv q11,q6,q12
        printq q12           ; fy 0.8
        halt
