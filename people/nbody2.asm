; N-body simulation: 3 bodies in a plane, G = 1, dt = 0.1, 3 Euler steps.
; Memory: body i at 5*i: x, y, vx, vy, m; its acceleration at 15+2*i: ax, ay.
; Prints x and y of bodies 0, 1, 2 after each step.
main:   movecl 21,q30
        allocate q30,q1      ; q1 = the bodies
        mml q10,q11          ; q10 address, q11 data
        move @q1,q10
        mms q12,q13          ; q12 address, q13 data
        move @q1,q12
        movecl 0,q12         ; body 0: (0,0) at rest, m 10
        movecf 0.0,q13
        movecl 1,q12
        movecf 0.0,q13
        movecl 2,q12
        movecf 0.0,q13
        movecl 3,q12
        movecf 0.0,q13
        movecl 4,q12
        movecf 10.0,q13
        movecl 5,q12         ; body 1: (1,0), v (0,3), m 1
        movecf 1.0,q13
        movecl 6,q12
        movecf 0.0,q13
        movecl 7,q12
        movecf 0.0,q13
        movecl 8,q12
        movecf 3.0,q13
        movecl 9,q12
        movecf 1.0,q13
        movecl 10,q12        ; body 2: (-2,0), v (0,-2), m 1
        movecf -2.0,q13
        movecl 11,q12
        movecf 0.0,q13
        movecl 12,q12
        movecf 0.0,q13
        movecl 13,q12
        movecf -2.0,q13
        movecl 14,q12
        movecf 1.0,q13
        msync
        movecl 3,q2          ; steps
step:   movecl 0,q3          ; i
acc:    sltc @q3,3,q40
        brz q40,accdone
        mulc @q3,5,q5
        move @q5,q10
        move q11,q6          ; xi
        addc @q5,1,q10
        move q11,q7          ; yi
        movecf 0.0,q8        ; ax
        movecf 0.0,q9        ; ay
        movecl 0,q4          ; j
jloop:  sltc @q4,3,q41
        brz q41,jdone
        seq @q4,@q3,q42
        brnz q42,jnext
        mulc @q4,5,q20
        move @q20,q10
        fsub q11,@q6,q21     ; dx = xj - xi
        addc @q20,1,q10
        fsub q11,@q7,q22     ; dy = yj - yi
        addc q20,4,q10       ; mj
        fmul @q21,@q21,q23
        fmul @q22,@q22,q43
        fadd q23,q43,q23     ; r^2
        sqrt @q23,q24
        fmul q23,q24,q44     ; r^3
        fdiv q11,q44,q26     ; mj / r^3
        fmul @q26,q21,q45
        fadd q8,q45,q8       ; ax += dx mj / r^3
        fmul q26,q22,q46
        fadd q9,q46,q9       ; ay += dy mj / r^3
jnext:  addc q4,1,q4
        br jloop
jdone:  consume q4
        consume q6
        consume q7
        consume q5
        mulc @q3,2,q47
        addc q47,15,q47
        move @q47,q12
        move q8,q13
        addc q47,1,q12
        move q9,q13
        addc q3,1,q3
        br acc
accdone: consume q3
        msync
        movecl 0,q3
upd:    sltc @q3,3,q40
        brz q40,stepdone
        mulc @q3,5,q5
        mulc @q3,2,q47
        addc q47,15,q47
        addc @q5,2,q10       ; vx
        addc @q5,3,q10       ; vy
        move @q47,q10        ; ax
        addc q47,1,q10       ; ay
        move @q5,q10         ; x
        addc @q5,1,q10       ; y
        move q11,q50
        move q11,q51
        fmulc q11,0.1,q52
        fadd q50,q52,q50     ; vx += ax dt
        fmulc q11,0.1,q53
        fadd q51,q53,q51     ; vy += ay dt
        fmulc @q50,0.1,q54
        fadd q11,q54,q54     ; x += vx dt
        fmulc @q51,0.1,q55
        fadd q11,q55,q55     ; y += vy dt
        addc @q5,2,q12
        move q50,q13
        addc @q5,3,q12
        move q51,q13
        move @q5,q12
        move @q54,q13
        addc q5,1,q12
        move @q55,q13
        printq q54           ; x
        printq q55           ; y
        addc q3,1,q3
        br upd
stepdone: consume q3
        msync
        subc q2,1,q2
        brnz @q2,step
        prints "n-body done"
        halt
