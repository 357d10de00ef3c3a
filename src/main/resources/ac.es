MILE
Versión
Un juego de gestión de hospitales para móviles.
¡Gracias por jugar!
|Construye salas, compra equipo y contrata personal para dirigir tu propio hospital.
Los pacientes pasan por recepción, luego por el médico para el diagnóstico y luego al tratamiento. Los pacientes curados te pagan.
¡Mantén contento al personal, vigila tu dinero y gana premios!
|Flechas o 2, 4, 6, 8: mover.
5 o tecla central: elegir.
Tecla izquierda: elegir.
Tecla derecha: menú o atrás.
|-
|Recepción: todos los pacientes se registran aquí. Contrata un recepcionista.
|Salas de diagnóstico: los técnicos encuentran la enfermedad. Salas de tratamiento: los especialistas la curan.
|Plantas: los pacientes se recuperan aquí. Las enfermeras los cuidan.
|Personal: contrata, forma y empareja desde el menú Personal.
|Equipo: el mejor equipo cura más enfermedades pero cuesta más.
|Dinero: los pacientes curados pagan. Sueldos y reparaciones cuestan.
|Ánimo: el personal cansado o descontento trabaja despacio y puede irse.
|Niveles: cura pacientes para subir de nivel y desbloquear equipo.
|Premios: el buen trabajo tiene premio. Mira el menú Premios.
|Velocidad: cambia la velocidad del juego en el menú de pausa.
|¡Consigue más juegos geniales para tu móvil!
|¿Conectar a Internet ahora? Puede haber costes de conexión.
|